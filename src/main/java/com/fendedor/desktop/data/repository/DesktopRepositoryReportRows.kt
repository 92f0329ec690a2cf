/*
 * Builds the report rows for one shop between startDate and endDate, both ends included by SQL
 * BETWEEN, and picks the queries by reportType. "DAY_BOOK", "GST" and "PURCHASE" each have their
 * own branch, and any other value falls through to plain sales bills. All queries run on the IO
 * dispatcher over one connection from DesktopDatabase, which use closes once the branch finishes.
 * Every branch appends to the same list, and the final sort merges the day book's invoice and
 * expense rows into one newest-first timeline.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.ReportRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An unrecognised reportType does not fail; it silently returns the sales-bill report.
 */
suspend fun DesktopRepository.getReportRowsDb(
    reportType: String,
    shopId: Int,
    startDate: Long,
    endDate: Long
): List<ReportRow> = withContext(Dispatchers.IO) {
    val rows = mutableListOf<ReportRow>()
    DesktopDatabase.getConnection().use { conn ->
        when (reportType) {
            "DAY_BOOK" -> {
                // The day book takes every invoice row, including cancelled ones and purchases;
                // each row carries its bill's own type and cancelled state.
                conn.prepareStatement(
                    "SELECT billNumber, date, customerName, paymentMode, grandTotal, type, status FROM Invoice WHERE shopId = ? AND date BETWEEN ? AND ?"
                ).use { stmt ->
                    stmt.setInt(1, shopId); stmt.setLong(2, startDate); stmt.setLong(3, endDate)
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        // The bill's type serves as both the label prefix and the row's type, so
                        // type "BILL" with number "42" gives "BILL #42". The tax is fixed at 0.0,
                        // and the cancelled flag is true only when status is exactly "CANCELLED".
                        rows.add(ReportRow(rs.getString(1), rs.getLong(2), "${rs.getString(6)} #${rs.getString(1)}", rs.getString(3), rs.getString(6), rs.getString(4), 0.0, rs.getDouble(5), rs.getString(7) == "CANCELLED"))
                    }
                }
                conn.prepareStatement(
                    "SELECT title, date, category, amount FROM BusinessExpense WHERE shopId = ? AND date BETWEEN ? AND ?"
                ).use { stmt ->
                    stmt.setInt(1, shopId); stmt.setLong(2, startDate); stmt.setLong(3, endDate)
                    // Expense rows have "EXP" in place of a bill number and always "CASH" as their
                    // mode, whatever the expense's category.
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        // Expenses go into the day book as negative amounts
                        rows.add(ReportRow("EXP", rs.getLong(2), rs.getString(1), rs.getString(3), "EXPENSE", "CASH", 0.0, -rs.getDouble(4)))
                    }
                }
            }
            "GST" -> {
                // Cancelled invoices are left out, and so are purchases and purchase returns: GSTR-1
                // lists outward supplies only.
                conn.prepareStatement(
                    "SELECT billNumber, date, customerName, subTotal, taxAmount, grandTotal, type FROM Invoice WHERE shopId = ? AND status != 'CANCELLED' AND date BETWEEN ? AND ? AND type NOT IN (?, ?)"
                ).use { stmt ->
                    stmt.setInt(1, shopId); stmt.setLong(2, startDate); stmt.setLong(3, endDate); stmt.setString(4, "PURCHASE"); stmt.setString(5, "PURCHASE_RETURN")
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        // Each row carries taxAmount as its tax and grandTotal as its amount, both
                        // negative on a sale return; subTotal is read but never used.
                        val sign = if (rs.getString(7) == "SALE_RETURN") -1 else 1
                        // For example, a sale return with taxAmount 18.0 and grandTotal 118.0
                        // becomes -18.0 and -118.0, so it nets against sales when the rows are
                        // summed.
                        rows.add(ReportRow(rs.getString(1), rs.getLong(2), "GSTR-1 #${rs.getString(1)}", rs.getString(3), "GST", "GST Split (CGST+SGST)", sign * rs.getDouble(5), sign * rs.getDouble(6)))
                    }
                }
            }
            "PURCHASE" -> {
                // Unlike the sales branch, this query has no status filter, so cancelled purchase
                // bills are kept.
                conn.prepareStatement("SELECT * FROM Invoice WHERE shopId = ? AND type = 'PURCHASE' AND date BETWEEN ? AND ? ORDER BY date DESC").use { stmt ->
                    stmt.setInt(1, shopId); stmt.setLong(2, startDate); stmt.setLong(3, endDate)
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        rows.add(ReportRow(rs.getString("billNumber"), rs.getLong("date"), "Purchase Bill #${rs.getString("billNumber")}", rs.getString("customerName"), "PURCHASE", rs.getString("paymentMode"), rs.getDouble("taxAmount"), rs.getDouble("grandTotal")))
                    }
                }
            }
            else -> {
                // Only non-cancelled invoices of type 'BILL' are taken, so sale returns do not
                // appear in this report.
                conn.prepareStatement("SELECT * FROM Invoice WHERE shopId = ? AND type = 'BILL' AND status != 'CANCELLED' AND date BETWEEN ? AND ? ORDER BY date DESC").use { stmt ->
                    stmt.setInt(1, shopId); stmt.setLong(2, startDate); stmt.setLong(3, endDate)
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        rows.add(ReportRow(rs.getString("billNumber"), rs.getLong("date"), "Sales Bill #${rs.getString("billNumber")}", rs.getString("customerName"), "BILL", rs.getString("paymentMode"), rs.getDouble("taxAmount"), rs.getDouble("grandTotal")))
                    }
                }
            }
        }
    }
    // The ORDER BY in each query orders only its own result, so this sort is what orders the
    // combined day book. The sort is stable, so rows with equal dates keep their query order.
    rows.sortedByDescending { it.date }
}
