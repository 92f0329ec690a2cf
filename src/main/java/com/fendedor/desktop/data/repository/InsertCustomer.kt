/*
 * Creates a customer on the IO dispatcher. When the opening balance is non-zero, it also writes a
 * first KhataTransaction for that customer. Both inserts run in one transaction, so either both
 * rows persist or neither does.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Customer
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addCustomerDb(shopId: Int, name: String, phone: String, address: String, gstin: String, openingBalance: Double): Customer = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        conn.autoCommit = false
        try {
            val insertStmt = conn.prepareStatement(
                """
                INSERT INTO Customer (shopId, name, phone, address, gstin, khataBalance, email)
                VALUES (?, ?, ?, ?, ?, ?, ?);
                """.trimIndent(),
                Statement.RETURN_GENERATED_KEYS
            )
            
            insertStmt.setInt(1, shopId)
            insertStmt.setString(2, name)
            insertStmt.setString(3, phone)
            insertStmt.setString(4, address)
            insertStmt.setString(5, gstin)
            insertStmt.setDouble(6, openingBalance)
            // The function takes no email, so the column gets an empty string.
            insertStmt.setString(7, "")
            insertStmt.executeUpdate()

            val generatedKeys = insertStmt.generatedKeys
            val newId = if (generatedKeys.next()) generatedKeys.getInt(1) else 0

            // A zero balance needs no ledger entry. newId 0 means no key came back, so no entry is
            // linked to it.
            if (openingBalance != 0.0 && newId != 0) {
                val txStmt = conn.prepareStatement(
                    """
                    INSERT INTO KhataTransaction (shopId, customerId, date, type, amount, description)
                    VALUES (?, ?, ?, ?, ?, ?);
                    """.trimIndent()
                )
                txStmt.setInt(1, shopId)
                txStmt.setInt(2, newId)
                txStmt.setLong(3, System.currentTimeMillis())
                // The sign chooses the type and abs stores the size. For example, 500.0 gives
                // UDHAAR 500.0, and -200.0 gives JAMA 200.0.
                txStmt.setString(4, if (openingBalance > 0) "UDHAAR" else "JAMA")
                txStmt.setDouble(5, kotlin.math.abs(openingBalance))
                txStmt.setString(6, "Opening Balance Entry")
                txStmt.executeUpdate()
            }

            conn.commit()
            // The returned customer keeps the signed balance, the same value stored in
            // khataBalance.
            Customer(newId, shopId, name, phone, address, gstin, openingBalance)
        } catch (e: Exception) {
            // This undoes the customer insert if anything above failed, then rethrows so the
            // caller sees the error.
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = true
        }
    }
}
