/*
 * Tests, signed out except in the last one, that sale, GST payment and capital jobs update the
 * state's dashboard metrics, lists and capital summary. The database is opened once and never
 * emptied for these tests. So each test reads a value before its job and checks the change, and
 * the tag keeps its rows apart from others. The last test runs inside a CloudStub, pushes a
 * profile and logs in as "ram" before it syncs.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.data.model.UserAccount
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.ui.ReportRowPrintAction
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Dashboard metrics, GST payments and owner capital through the state, signed out. */
class DashboardReportsCapitalStateTest : StateTest() {
    @Test
    fun dashboardCountsTodaysCashSale() = withState {
        // A snapshot to compare against, because earlier rows already count in today's figures.
        val before = metrics
        addProductOrService(Product(name = "Tea $tag", rate = 40.0, currentStock = 10.0)); settle()
        addItemToCart(products.first { it.name == "Tea $tag" })
        // A cash sale counts toward cash in hand, e.g. 100.0 before becomes 140.0 after.
        billingPaymentMode = "CASH"
        var saved = ""
        completeSaleAndPrint { saved = it.billNumber }; settle()
        assertEquals(before.todaySales + 40.0, metrics.todaySales, 1e-9)
        assertEquals(before.todayInvoiceCount + 1, metrics.todayInvoiceCount)
        assertEquals(before.cashInHand + 40.0, metrics.cashInHand, 1e-9)
        assertTrue(recentInvoices.any { it.billNumber == saved })
    }

    @Test
    fun reportRowNotAmongTheRecentBillsPrintsTheStoredBill() = withState {
        addProductOrService(Product(name = "Dal $tag", rate = 90.0, currentStock = 10.0)); settle()
        addItemToCart(products.first { it.name == "Dal $tag" })
        var saved: Invoice? = null
        completeSaleAndPrint { saved = it }; settle()
        val bill = saved!!.billNumber
        // The old file is deleted first, so reading it later proves that this print wrote it.
        val html = File(System.getProperty("java.io.tmpdir"), "Fendedor/invoices/Invoice_$bill.html").apply { delete() }
        // The action is built around a report row carrying the bill number and is invoked at once.
        ReportRowPrintAction(null, this, ReportRow(bill, saved!!.date, "", "", "BILL", "CASH", 0.0, 90.0))(); settle()
        assertTrue("Dal $tag" in html.readText())
    }

    @Test
    fun gstPaymentIsRecordedAndDeleted() = withState {
        recordGstPayment(500.0, "Jan", "CH-$tag", ""); settle()
        val payment = gstPayments.first { it.referenceNo == "CH-$tag" }
        assertEquals(500.0, payment.amount)
        // Set so the test can check that deleting clears the pending choice.
        gstPaymentToDelete = payment
        deleteGstPayment(payment.id); settle()
        assertTrue(gstPayments.none { it.referenceNo == "CH-$tag" })
        assertNull(gstPaymentToDelete)
    }

    @Test
    fun investAndDrawNetBeforeProfitThenDelete() = withState {
        // Taking out net profit leaves only the capital part, which other tests' sales cannot
        // move.
        val before = capitalSummary.netCapital - capitalSummary.netProfit
        addCapitalTransaction(1000.0, "INVESTMENT", notes = "in $tag"); settle()
        addCapitalTransaction(300.0, "DRAWING", notes = "out $tag"); settle()
        // Investing 1000.0 and drawing 300.0 moves the capital part by 700.0; deleting the drawing
        // then leaves 1000.0.
        assertEquals(before + 700.0, capitalSummary.netCapital - capitalSummary.netProfit, 1e-9)
        deleteCapitalRecord(capitalRecords.first { it.notes == "out $tag" }.id); settle()
        assertEquals(before + 1000.0, capitalSummary.netCapital - capitalSummary.netProfit, 1e-9)
    }

    @Test
    fun deletedCapitalStaysDeletedAfterCloudSync() = CloudStub().use {
        withState {
            // The profile for "ram" is pushed before login, so the server holds one when the state
            // signs in.
            DesktopCloudSync.pushBusinessProfile(businessProfile, "ram")
            onLoginSuccess(UserAccount(username = "ram")); settle()
            addCapitalTransaction(300.0, "DRAWING", notes = "gone $tag"); settle()
            deleteCapitalRecord(capitalRecords.first { it.notes == "gone $tag" }.id); settle()
            // The sync runs after the delete, and the deleted drawing must not come back from the
            // cloud.
            syncCloud(); settle()
            assertTrue(capitalRecords.none { it.notes == "gone $tag" })
        }
    }
}
