/*
 * Reads all expenses of one shop, largest date first, and maps each row to a BusinessExpense; use
 * closes the statement and the connection when the block ends.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessExpense

internal suspend fun getExpensesDb(shopId: Int): List<BusinessExpense> = DesktopDatabase.connection.use { conn ->
    conn.prepareStatement("SELECT * FROM BusinessExpense WHERE shopId = ? ORDER BY date DESC").use { stmt ->
        stmt.setInt(1, shopId)
        val rs = stmt.executeQuery()
        val list = mutableListOf<BusinessExpense>()
        while (rs.next()) {
            // A null category falls back to General and null notes to an empty string, while
            // getInt, getDouble and getLong give 0 for NULL columns.
            list.add(BusinessExpense(
                id = rs.getInt("id"),
                shopId = rs.getInt("shopId"),
                title = rs.getString("title"),
                category = rs.getString("category") ?: "General",
                amount = rs.getDouble("amount"),
                date = rs.getLong("date"),
                notes = rs.getString("notes") ?: ""
            ))
        }
        list
    }
}
