/*
 * Deletes one GST payment by id on the IO dispatcher, returning true when a row was removed and
 * false for an unknown id.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteGstPaymentDb(id: Int): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("DELETE FROM GstPayment WHERE id = ?").use { stmt ->
            stmt.setInt(1, id)
            stmt.executeUpdate() > 0
        }
    }
}
