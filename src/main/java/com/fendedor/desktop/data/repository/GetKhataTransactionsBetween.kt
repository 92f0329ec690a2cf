/*
 * Lists one shop's ledger transactions in an inclusive date range, oldest first, each paired with
 * a display name for its customer taken from a left join on Customer.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.KhataTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getKhataTransactionsBetweenDb(shopId: Int, startDate: Long, endDate: Long): List<Pair<KhataTransaction, String>> = withContext(Dispatchers.IO) {
    val transactions = mutableListOf<Pair<KhataTransaction, String>>()
    DesktopDatabase.connection.use { conn ->
        conn.prepareStatement("""
            SELECT t.*, c.name as customerName 
            FROM KhataTransaction t
            LEFT JOIN Customer c ON t.customerId = c.id
            WHERE t.shopId = ? AND t.date >= ? AND t.date <= ?
            ORDER BY t.date ASC
        """.trimIndent()).use { stmt ->
            stmt.setInt(1, shopId)
            stmt.setLong(2, startDate)
            stmt.setLong(3, endDate)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // getInt returns 0 for a NULL invoiceId, so wasNull is checked right after it to
                // give null instead; that check must stay directly after the getInt call, before
                // any other column is read.
                val tx = KhataTransaction(
                    id = rs.getInt("id"),
                    shopId = rs.getInt("shopId"),
                    customerId = rs.getInt("customerId"),
                    date = rs.getLong("date"),
                    type = rs.getString("type"),
                    amount = rs.getDouble("amount"),
                    description = rs.getString("description") ?: "",
                    invoiceId = rs.getInt("invoiceId").let { if (rs.wasNull()) null else it }
                )
                // Because of the LEFT JOIN, a transaction whose customer row is missing is still
                // returned with a NULL name, shown as for example "Customer #42".
                val customerName = rs.getString("customerName") ?: "Customer #${tx.customerId}"
                transactions.add(tx to customerName)
            }
        }
    }
    transactions
}
