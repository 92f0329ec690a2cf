package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.CartItem
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ReportRowsTest {
    @Test
    fun rowsPerReportTypeWithinTheDateRange() = runBlocking {
        val shop = RepoTestShop(gst = true)
        val c = shop.customer()
        val item = CartItem(shop.product(stock = 100.0))
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        val old = now - 10 * 24 * hour
        shop.save("BILL", "CREDIT", c, item, date = now - hour)                        // T-1001
        val cancelled = shop.save("BILL", "CASH", c, item, date = now - 2 * hour)      // T-1002
        shop.repo.cancelInvoice(cancelled.id)
        shop.save("BILL", "CASH", c, item, date = old)                                 // T-1003, outside
        shop.save("SALE_RETURN", "CASH", c, item, date = now - 3 * hour)               // SR-1001
        shop.save("PURCHASE", "CREDIT", c, item, date = now - 4 * hour)                // PUR-1001, on the start
        shop.save("PURCHASE", "CASH", c, item, date = old)                             // PUR-1002, outside
        shop.repo.addExpense("Rent", "Shop", 250.0, "", shop.id)
        val start = now - 4 * hour
        val end = now + 60_000L
        fun rows(type: String) = runBlocking { shop.repo.getReportRows(type, start, end, shop.id) }

        // The sales report (any type it does not name) has live sales bills only.
        val sales = rows("SALES")
        assertEquals(listOf("T-1001"), sales.map { it.id })
        assertEquals(18.0, sales[0].tax, 1e-9)
        assertEquals(118.0, sales[0].amount, 1e-9)
        assertEquals(sales, rows("BILL"))
        // GST: live outward supplies, newest first, a sale return counted against the sales.
        assertEquals(listOf("T-1001", "SR-1001"), rows("GST").map { it.id })
        assertEquals(listOf(18.0, -18.0), rows("GST").map { it.tax })
        assertEquals(0.0, rows("GST").sumOf { it.amount }, 1e-9)
        assertEquals(listOf("PUR-1001"), rows("PURCHASE").map { it.id })
        // Day book: every invoice with its own type and cancelled state, and expenses as negative amounts.
        val day = rows("DAY_BOOK")
        assertEquals(listOf("EXP", "T-1001", "T-1002", "SR-1001", "PUR-1001"), day.map { it.id })
        assertEquals(listOf("EXPENSE", "BILL", "BILL", "SALE_RETURN", "PURCHASE"), day.map { it.type })
        assertEquals(listOf(false, false, true, false, false), day.map { it.cancelled })
        assertEquals(-250.0, day[0].amount, 1e-9)
    }
}
