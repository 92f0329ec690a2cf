/*
 * Reads all GST payments of one shop, largest date first, and maps each row to a GstPayment; use
 * closes the statement and the connection afterwards.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.GstPayment

internal suspend fun getGstPaymentsDb(shopId: Int): List<GstPayment> = DesktopDatabase.connection.use { conn ->
    conn.prepareStatement("SELECT * FROM GstPayment WHERE shopId = ? ORDER BY date DESC").use { stmt ->
        stmt.setInt(1, shopId)
        val rs = stmt.executeQuery()
        val list = mutableListOf<GstPayment>()
        while (rs.next()) {
            // Null period, referenceNo and notes become empty strings, and numeric NULLs read as
            // 0. A shop with no payments yields an empty list.
            list.add(GstPayment(
                id = rs.getInt("id"),
                shopId = rs.getInt("shopId"),
                amount = rs.getDouble("amount"),
                date = rs.getLong("date"),
                period = rs.getString("period") ?: "",
                referenceNo = rs.getString("referenceNo") ?: "",
                notes = rs.getString("notes") ?: ""
            ))
        }
        list
    }
}
