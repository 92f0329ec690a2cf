/*
 * Builds the dashboard figures for one shop by running five separate queries on a single
 * connection. They cover today's bill count and total, cash collected, customer balance totals,
 * product and service counts with low stock, and staff count. Each query fills local variables
 * that start at zero, and these feed one DashboardMetrics at the end.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.DashboardMetrics
import java.util.Calendar
import kotlin.math.abs

/**
 * Dashboard Metrics Read-Aggregator
 */
suspend fun getDashboardMetricsDb(shopId: Int): DashboardMetrics {
    return DesktopDatabase.connection.use { conn ->
        // 1. Today's Sales & Orders Count
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Invoice.date is compared against this as epoch milliseconds, taken at midnight in the
        // default time zone.
        val todayStart = calendar.timeInMillis

        var todaySales = 0.0
        var todayCount = 0
        
        // Cancelled invoices and non-BILL types are excluded. COALESCE turns a NULL sum into 0.0
        // when no bills match, while COUNT already yields 0.
        val salesQuery = """
            SELECT COUNT(*), COALESCE(SUM(grandTotal), 0.0) 
            FROM Invoice 
            WHERE shopId = ? AND status != 'CANCELLED' AND type = 'BILL' AND date >= ?
        """.trimIndent()
        
        conn.prepareStatement(salesQuery).use { stmt ->
            stmt.setInt(1, shopId)
            stmt.setLong(2, todayStart)
            val rs = stmt.executeQuery()
            if (rs.next()) {
                todayCount = rs.getInt(1)
                todaySales = rs.getDouble(2)
            }
        }

        // 2. Cash in Hand (sum of amountPaid on bills paid in cash)
        var cashInHand = 0.0
        // This sums amountPaid rather than grandTotal, over all dates, for cash bills only.
        val cashQuery = """
            SELECT COALESCE(SUM(amountPaid), 0.0) 
            FROM Invoice 
            WHERE shopId = ? AND status != 'CANCELLED' AND type = 'BILL' AND paymentMode = 'CASH'
        """.trimIndent()
        conn.prepareStatement(cashQuery).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            if (rs.next()) {
                cashInHand = rs.getDouble(1)
            }
        }

        // 3. Aggregated Customer Balance Metrics
        var totalUdhaar = 0.0
        var pendingCustCount = 0
        var totalJama = 0.0
        
        val custQuery = "SELECT khataBalance FROM Customer WHERE shopId = ?"
        conn.prepareStatement(custQuery).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            // Positive balances add to totalUdhaar and pendingCustCount, and negative ones add
            // their magnitude to totalJama. Balances 300, -50 and 0 give 300, 1 and 50.
            while (rs.next()) {
                val bal = rs.getDouble(1)
                if (bal > 0) {
                    totalUdhaar += bal
                    pendingCustCount++
                } else if (bal < 0) {
                    totalJama += abs(bal)
                }
            }
        }

        // 4. Inventory Health Counts
        var prodCount = 0
        var servCount = 0
        var lowStock = 0
        
        val prodQuery = "SELECT type, currentStock FROM Product WHERE shopId = ?"
        conn.prepareStatement(prodQuery).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // A null type counts as a product, so only rows typed SERVICE skip the low-stock
                // check; a stock of exactly 5.0 counts as low.
                val type = rs.getString(1) ?: "PRODUCT"
                val stock = rs.getDouble(2)
                if (type == "SERVICE") {
                    servCount++
                } else {
                    prodCount++
                    if (stock <= 5.0) lowStock++ // define low stock as 5 or less
                }
            }
        }

        // 5. Active Team Staff
        var staffCount = 0
        val staffQuery = "SELECT COUNT(*) FROM StaffMember WHERE shopId = ?"
        conn.prepareStatement(staffQuery).use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            if (rs.next()) {
                staffCount = rs.getInt(1)
            }
        }

        // The arguments are positional, so their order must match the DashboardMetrics
        // constructor.
        DashboardMetrics(
            todaySales,
            todayCount,
            cashInHand,
            totalUdhaar,
            pendingCustCount,
            totalJama,
            prodCount,
            servCount,
            lowStock,
            staffCount
        )
    }
}
