/*
 * Removes a customer together with its khata transactions as one database transaction on the IO
 * dispatcher, and reports whether the customer row existed.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCustomerDb(id: Int): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.autoCommit = false
        try {
            // Delete associated KhataTransactions
            conn.prepareStatement("DELETE FROM KhataTransaction WHERE customerId = ?").use { stmt ->
                stmt.setInt(1, id)
                stmt.executeUpdate()
            }
            // Delete customer
            val deleted = conn.prepareStatement("DELETE FROM Customer WHERE id = ?").use { stmt ->
                stmt.setInt(1, id)
                stmt.executeUpdate() > 0
            }
            conn.commit()
            deleted
        } catch (e: Exception) {
            // Undoes any khata rows already deleted, then rethrows to the caller.
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = true
        }
    }
}
