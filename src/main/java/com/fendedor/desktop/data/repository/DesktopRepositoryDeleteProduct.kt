/*
 * Deletes one product row by id on the IO dispatcher as a single autocommitted statement,
 * returning true when a row was removed.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteProductDb(id: Int): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("DELETE FROM Product WHERE id = ?").use { stmt ->
            stmt.setInt(1, id)
            stmt.executeUpdate() > 0
        }
    }
}
