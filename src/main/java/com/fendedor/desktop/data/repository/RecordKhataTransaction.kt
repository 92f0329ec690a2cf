/*
 * Records a ledger entry stamped with the current time and adjusts the customer's khata balance in
 * one transaction, so both changes persist together or not at all. It returns true after commit;
 * any exception rolls back and is rethrown.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import java.sql.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.recordKhataTransactionDb(
    type: String,
    amount: Double,
    shopId: Int,
    customerId: Int,
    description: String,
    invoiceId: Int?
): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.autoCommit = false
        try {
            conn.prepareStatement(
                """
                INSERT INTO KhataTransaction (shopId, customerId, date, type, amount, description, invoiceId)
                VALUES (?, ?, ?, ?, ?, ?, ?);
                """.trimIndent()
            ).use { stmt ->
                stmt.setInt(1, shopId)
                stmt.setInt(2, customerId)
                // The entry's date is always the moment of recording, not a caller-supplied value.
                stmt.setLong(3, System.currentTimeMillis())
                stmt.setString(4, type)
                stmt.setDouble(5, amount)
                stmt.setString(6, description)
                if (invoiceId != null) {
                    stmt.setInt(7, invoiceId)
                } else {
                    // Without an invoice, the column is stored as SQL NULL rather than 0.
                    stmt.setNull(7, Types.INTEGER)
                }
                stmt.executeUpdate()
            }
            
            // Udhaar raises the customer's balance, any other type lowers it
            val balanceDelta = if (type == "UDHAAR") amount else -amount
            conn.prepareStatement("UPDATE Customer SET khataBalance = khataBalance + ? WHERE id = ?").use { stmt ->
                stmt.setDouble(1, balanceDelta)
                stmt.setInt(2, customerId)
                stmt.executeUpdate()
            }
            
            conn.commit()
            true
        } catch (e: Exception) {
            conn.rollback()
            throw e
        } finally {
            // Autocommit is restored in every path before the connection is closed by use.
            conn.autoCommit = true
        }
    }
}
