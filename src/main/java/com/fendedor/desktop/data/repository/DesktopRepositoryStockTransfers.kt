/*
 * Reads at most 200 stock transfers, newest first, across all shops, because the query has no shop
 * filter. It runs on the IO dispatcher and builds one StockTransferRecord per row.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.StockTransferRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getStockTransfersDb(): List<StockTransferRecord> = withContext(Dispatchers.IO) {
    val transfers = mutableListOf<StockTransferRecord>()
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("SELECT * FROM StockTransfer ORDER BY date DESC LIMIT 200").use { stmt ->
            val rs = stmt.executeQuery()
            // Each NULL text column becomes an empty string, except unit, which defaults to
            // "piece". NULL ids, quantity and date read as 0 under JDBC.
            while (rs.next()) {
                transfers.add(
                    StockTransferRecord(
                        id = rs.getInt("id"),
                        transferNumber = rs.getString("transferNumber") ?: "",
                        fromShopId = rs.getInt("fromShopId"),
                        fromShopName = rs.getString("fromShopName") ?: "",
                        toShopId = rs.getInt("toShopId"),
                        toShopName = rs.getString("toShopName") ?: "",
                        productId = rs.getInt("productId"),
                        productName = rs.getString("productName") ?: "",
                        quantity = rs.getDouble("quantity"),
                        unit = rs.getString("unit") ?: "piece",
                        date = rs.getLong("date"),
                        notes = rs.getString("notes") ?: "",
                        transferBy = rs.getString("transferBy") ?: ""
                    )
                )
            }
        }
    }
    transfers
}
