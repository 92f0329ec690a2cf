/*
 * Loads a shop's business profile from the local database on the IO dispatcher, matching shopId
 * against the row's id column. It returns a default BusinessProfile(shopId) when no row matches,
 * so the result is never null.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopRepository.getBusinessProfileDb(
    shopId: Int = 1
): BusinessProfile = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        val sql = "SELECT * FROM BusinessProfile WHERE id = ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            if (rs.next()) {
                rs.mapBusinessProfile()
            } else {
                BusinessProfile(shopId)
            }
        }
    }
}
