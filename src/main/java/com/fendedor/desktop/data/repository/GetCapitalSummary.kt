/*
 * Totals a shop's OwnerCapital amounts by type with one grouped query, then returns invested,
 * withdrawn and net capital as a summary.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.OwnerCapitalSummary

suspend fun getCapitalSummaryDb(shopId: Int): OwnerCapitalSummary {
    var totalInvested = 0.0
    var totalWithdrawn = 0.0

    DesktopDatabase.connection.use { conn ->
        val query = """
            SELECT type, SUM(amount) as total FROM OwnerCapital WHERE shopId = ? GROUP BY type
        """.trimIndent()

        conn.prepareStatement(query).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                val type = rs.getString("type") ?: ""
                val total = rs.getDouble("total")
                // Rows of any other type, including a null type read as an empty string, add to
                // neither total.
                if (type == "INVESTMENT") totalInvested += total
                else if (type == "DRAWING") totalWithdrawn += total
            }
        }
    }

    val netCapital = totalInvested - totalWithdrawn
    // The net figure fills both the third and fifth fields, and the fourth is always 0.0.
    return OwnerCapitalSummary(
        totalInvested,
        totalWithdrawn,
        netCapital,
        0.0,
        netCapital
    )
}
