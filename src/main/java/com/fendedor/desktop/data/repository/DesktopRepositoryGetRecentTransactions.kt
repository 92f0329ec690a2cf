/*
 * Fetches a shop's most recent ledger transactions on the IO dispatcher. A join with the customer
 * table pairs each transaction with a display name for its customer.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.KhataTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getRecentTransactionsDb(shopId: Int, limit: Int): List<Pair<KhataTransaction, String>> = withContext(Dispatchers.IO) {
    val result = mutableListOf<Pair<KhataTransaction, String>>()
    DesktopDatabase.connection.use { conn ->
        val sql = "SELECT t.*, c.name as customerName \n" +
            "FROM KhataTransaction t\n" +
            "LEFT JOIN Customer c ON t.customerId = c.id\n" +
            "WHERE t.shopId = ?\n" +
            "ORDER BY t.date DESC LIMIT ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, shopId)
            stmt.setInt(2, limit)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // invoiceId checks wasNull after getInt, because getInt reports a NULL column as
                // 0. This keeps a missing invoice as null rather than id 0.
                val tx = KhataTransaction(
                    id = rs.getInt("id"),
                    shopId = rs.getInt("shopId"),
                    customerId = rs.getInt("customerId"),
                    date = rs.getLong("date"),
                    type = rs.getString("type"),
                    amount = rs.getDouble("amount"),
                    description = rs.getString("description") ?: "",
                    invoiceId = rs.getInt("invoiceId").takeIf { !rs.wasNull() }
                )
                // The LEFT JOIN keeps transactions whose customer row is gone, and those rows have
                // a NULL name. In that case customerId 42 shows as "Customer #42".
                val custName = rs.getString("customerName") ?: "Customer #${tx.customerId}"
                result.add(Pair(tx, custName))
            }
        }
    }
    result
}
