/*
 * Adds one expense row for a shop on the IO dispatcher and returns a BusinessExpense holding the
 * same values. The id comes from reading the table's maximum id first. The date is the current
 * time.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessExpense
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addExpenseDb(shopId: Int, title: String, category: String, amount: Double, notes: String): BusinessExpense = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        // The id is assigned explicitly as one past the current maximum
        var nextId = 1
        // If reading the maximum throws, the error is dropped and nextId stays 1, so the insert
        // below still runs.
        try {
            conn.createStatement().use { s ->
                val rsMax = s.executeQuery("SELECT MAX(id) FROM BusinessExpense")
                if (rsMax.next()) {
                    val maxVal = rsMax.getInt(1)
                    // An empty table gives a NULL MAX, and getInt returns 0 for it, so nextId
                    // stays 1. A maximum of 41 gives 42.
                    if (maxVal > 0) nextId = maxVal + 1
                }
            }
        } catch (e: Exception) {}

        val stmt = conn.prepareStatement("""
            INSERT INTO BusinessExpense (id, shopId, title, category, amount, date, notes)
            VALUES (?, ?, ?, ?, ?, ?, ?);
        """.trimIndent())
        // One timestamp, in epoch milliseconds, is both stored and returned, so the object matches
        // the row.
        val now = System.currentTimeMillis()
        stmt.setInt(1, nextId)
        stmt.setInt(2, shopId)
        stmt.setString(3, title)
        stmt.setString(4, category)
        stmt.setDouble(5, amount)
        stmt.setLong(6, now)
        stmt.setString(7, notes)
        stmt.executeUpdate()
        BusinessExpense(nextId, shopId, title, category, amount, now, notes)
    }
}
