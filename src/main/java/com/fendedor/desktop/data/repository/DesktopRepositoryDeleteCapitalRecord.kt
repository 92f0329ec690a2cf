/*
 * Deletes the OwnerCapital row with the given id on the IO dispatcher, returning true only when a
 * row was removed, so an unknown id gives false.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopRepository.deleteCapitalRecordDb(id: Int): Boolean {
    return withContext(Dispatchers.IO) {
        DesktopDatabase.getConnection().use { db ->
            db.prepareStatement("DELETE FROM OwnerCapital WHERE id = ?").use { stmt ->
                stmt.setInt(1, id)
                stmt.executeUpdate() > 0
            }
        }
    }
}
