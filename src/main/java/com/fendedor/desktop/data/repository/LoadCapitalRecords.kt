/*
 * Reads every owner capital record of one shop from the local database on the IO dispatcher,
 * newest date first. It returns them as a list, which is empty when the shop has none.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopRepository.getCapitalRecordsDb(
    shopId: Int = 1
): List<OwnerCapitalRecord> = withContext(Dispatchers.IO) {
    val records = mutableListOf<OwnerCapitalRecord>()
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("SELECT * FROM OwnerCapital WHERE shopId = ? ORDER BY date DESC").use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            // Null text columns get defaults (type INVESTMENT, payment mode CASH, empty notes and
            // empty creator), so the record's string fields are never null.
            while (rs.next()) {
                records.add(
                    OwnerCapitalRecord(
                        id = rs.getInt("id"),
                        shopId = rs.getInt("shopId"),
                        amount = rs.getDouble("amount"),
                        type = rs.getString("type") ?: "INVESTMENT",
                        date = rs.getLong("date"),
                        paymentMode = rs.getString("paymentMode") ?: "CASH",
                        notes = rs.getString("notes") ?: "",
                        createdBy = rs.getString("createdBy") ?: ""
                    )
                )
            }
        }
    }
    // The connection has already been closed by use when the collected list is returned.
    records
}
