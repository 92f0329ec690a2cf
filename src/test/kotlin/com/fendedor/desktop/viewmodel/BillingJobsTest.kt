/*
 * Runs billing flows through DesktopAppState the way the screen's clicks do, calling settle after
 * each action so its effects land before the next check. sellPenAndInk fills the cart and saves a
 * credit sale to a tagged customer, creating the products and customer only once per state. The
 * tests check totals, stock, khata and printed HTML after a discounted GST sale; the wording of a
 * total just under a whole rupee; a return filled from its bill; the date of a bill after a
 * back-dated one; and that cancelled and deleted bills stay reversed after a cloud pull.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.CloudEndpoints
import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopInvoicePrinter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Billing (job 9), a return filled from its bill (job 10), and the register's cancel / delete against the cloud (job 11). */
class BillingJobsTest : StateTest() {
    /**
     * Reads stock from the state's loaded product list, which reflects the last refresh.
     */
    private fun DesktopAppState.stock(name: String) = products.first { it.name == name }.currentStock
    /**
     * The tag keeps this customer distinct from customers made by other tests.
     */
    private fun DesktopAppState.balance() = customers.first { it.name == "Buyer $tag" }.khataBalance

    /** Pen (100, stock 10) x2 and Ink (50, stock 5) x1 on credit to a new customer, as the screen's clicks do. */
    private suspend fun DesktopAppState.sellPenAndInk(inkGst: Double = 0.0, discountPercent: Double = 0.0): Invoice {
        // Products are made only on the first call. A second sale in the same state starts from
        // the stock the first one left, for example 8 pens.
        if (products.none { it.name == "Pen $tag" }) {
            addProductOrService(Product(name = "Pen $tag", rate = 100.0, currentStock = 10.0)); settle()
            addProductOrService(Product(name = "Ink $tag", rate = 50.0, currentStock = 5.0)); settle()
        }
        if (customers.none { it.name == "Buyer $tag" }) { addCustomer("Buyer $tag", "9000000002", "", "", 0.0); settle() }
        // Adding the same product twice gives it quantity 2, as the stock of 8 from 10 confirms.
        repeat(2) { addItemToCart(products.first { it.name == "Pen $tag" }) }
        addItemToCart(products.first { it.name == "Ink $tag" })
        // GST is set on the ink line only; the pen lines stay untaxed.
        updateCartItemTax(cart.last(), inkGst)
        billingDiscountType = "PERCENTAGE"; billingDiscountValue = discountPercent
        selectedBillingCustomer = customers.first { it.name == "Buyer $tag" }
        billingPaymentMode = "CREDIT"
        var saved: Invoice? = null
        // The callback receives the saved invoice and prints it. If nothing is saved, checkNotNull
        // fails with the status message.
        completeSaleAndPrint { saved = it; printInvoice(it) }; settle()
        return checkNotNull(saved) { statusMessage.toString() }
    }

    @Test
    fun emptyCartIsRefusedAndADiscountedGstSaleTotalsStocksAndPrints() = withState {
        createShop(BusinessProfile(name = "GST $tag", showGstColumn = true)); settle()
        // An empty cart must be refused without calling the callback.
        completeSaleAndPrint { error("an empty cart was saved") }; settle()
        assertEquals("Cart is empty! Add items before billing.", statusMessage)

        val inv = sellPenAndInk(inkGst = 18.0, discountPercent = 10.0)
        // 2 x 100 + 50 = 250, less 10 % = 225, plus 18 % of the ink line's 50 = 234.
        assertEquals(listOf("DL-1001", 250.0, 25.0, 9.0, 234.0), listOf(inv.billNumber, inv.subTotal, inv.discountAmount, inv.taxAmount, inv.grandTotal))
        // Pen 10 - 2 = 8, ink 5 - 1 = 4, and the whole credit total of 234 goes onto the balance.
        assertEquals(listOf(8.0, 4.0, 234.0), listOf(stock("Pen $tag"), stock("Ink $tag"), balance()))
        // The printed HTML is read from the temp folder under the bill number.
        val html = File(System.getProperty("java.io.tmpdir"), "Fendedor/invoices/Invoice_DL-1001.html").readText()
        assertTrue(listOf("Pen $tag", "Ink $tag", "250.00", "25.00", "234.00").all { it in html })
    }

    @Test
    fun aTotalJustBelowAWholeRupeeIsWordedAsThatRupee() {
        // 100 x 0.29 is 28.999999999999996 in floating point.
        val html = DesktopInvoicePrinter.generateInvoiceHtml(Invoice(billNumber = "W-1", customerName = "Ravi", grandTotal = 100 * 0.29), emptyList(), BusinessProfile(invoiceTemplate = "GST Compliant"))
        // The expected wording is for 29 rupees, not 28, so the near-whole amount must not be cut
        // down.
        assertTrue("Twenty Nine Rupees Only" in html)
    }

    @Test
    fun salesReturnFilledFromTheBillRestoresStockAndBalance() = withState {
        val inv = sellPenAndInk()
        // Switching to a return before the autofill makes the filled lines save as a SALE_RETURN.
        billingInvoiceType = "SALE_RETURN"
        autofillFromOriginalInvoice(inv.billNumber); settle()
        completeSaleAndPrint { }; settle()
        // The return is found by the reference to the original bill in its notes.
        val ret = recentInvoices.first { it.termsNotes == "Ref: ${inv.billNumber}" }
        // 2 x 100 + 50 = 250 with no tax or discount, the same as the original sale.
        assertEquals(listOf("SALE_RETURN", 250.0), listOf(ret.type, ret.grandTotal))
        // Stock goes back to the starting 10 and 5, and the return clears the 250 owed.
        assertEquals(listOf(10.0, 5.0, 0.0), listOf(stock("Pen $tag"), stock("Ink $tag"), balance()))
    }

    @Test
    fun theBillAfterABackDatedOneIsDatedToday() = withState {
        val day = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        // Only the first sale is back-dated; the second sets no date and must get today's.
        billingInvoiceDate = "01-01-2024"
        val backDated = sellPenAndInk()
        val next = sellPenAndInk()
        assertEquals(listOf("01-01-2024", day.format(Date())), listOf(day.format(Date(backDated.date)), day.format(Date(next.date))))
    }

    /**
     * A 200 status means the signed-in user's shop 1 has a document at that path.
     */
    private fun cloudHas(path: String) =
        (URL("${CloudEndpoints.firestoreBase}/users/ram/shops/1/$path").openConnection() as HttpURLConnection).responseCode == 200

    @Test
    fun cancelledAndDeletedBillsStayReversedAfterTheNextPull() = CloudStub("ram,ram@shop.test,secret").use {
        // Signs in before the state is built, so the sales push to this user's cloud space.
        runBlocking { DesktopFirebaseAuth.signIn("ram", "secret").getOrThrow() }
        try {
            withState {
                val cancelled = sellPenAndInk()
                // Keeps the id of the bill's khata row, to check later that its cloud document is
                // gone.
                val cancelledTx = repository.getTransactionsForCustomer(cancelled.customerId).first { it.invoiceId == cancelled.id && it.id > 0 }
                cancelInvoice(cancelled, "wrong items"); settle()
                val deleted = sellPenAndInk()
                // Items are captured before the delete, while they still exist, to check their
                // cloud documents afterwards.
                val deletedItems = repository.getInvoiceItems(deleted.id)
                deleteInvoice(deleted); settle()

                // Pull from the cloud, then reload the state, so the checks see the pulled data.
                assertTrue(DesktopCloudSync.syncAllDataForUser("ram").success)
                refreshAll(); settle()
                // Both sales stay reversed after the pull: stock is back at the start and the
                // balance is 0.
                assertEquals(listOf(10.0, 5.0, 0.0), listOf(stock("Pen $tag"), stock("Ink $tag"), balance()))
                assertEquals(emptyList(), repository.getTransactionsForCustomer(cancelled.customerId).filter { it.id > 0 })
                // The cancelled bill's khata document and every item document of the deleted bill
                // are missing from the cloud.
                assertEquals(listOf(false, false), listOf(cloudHas("transactions/${cancelledTx.id}"), deletedItems.any { cloudHas("invoiceItems/${it.id}") }))
            }
        } finally {
            // Logs out in finally, so a failure still leaves later tests signed out.
            DesktopFirebaseAuth.logoutLocally()
        }
    }
}
