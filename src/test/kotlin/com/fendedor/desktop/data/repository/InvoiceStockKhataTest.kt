/*
 * Checks how saving, cancelling and deleting each invoice type moves product stock, the customer's
 * khata balance and the khata rows tied to the invoice. Every step saves through RepoTestShop,
 * reads stock and balance back from the repository, and lists the khata transaction types stored
 * under the invoice id. Within a test, all saves run in order on one product and one customer, so
 * each expected stock and balance builds on the step before it.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class InvoiceStockKhataTest {
    /**
     * Lists the type of every khata row linked to the invoice. The list is empty once a cancel or
     * delete has removed them.
     */
    private fun khataTypes(inv: Invoice) =
        RepoTestShop.strings("SELECT type FROM KhataTransaction WHERE invoiceId = ?", inv.id)

    @Test
    fun savingEachTypeMovesStockAndKhata() {
        // GST shown on the profile makes the product's default 18% tax apply.
        val shop = RepoTestShop(gst = true)
        val p = shop.product(stock = 50.0)
        val c = shop.customer()
        // qty x 100 plus 18% GST, since the profile shows GST.
        fun check(type: String, mode: String, qty: Double, stock: Double, balance: Double, khata: String) {
            // Product rate 100 and tax 18 are RepoTestShop's defaults, so each unit costs 118 with
            // GST.
            val inv = shop.save(type, mode, c, CartItem(p, qty))
            val what = "$type $mode"
            assertEquals(qty * 118.0, inv.grandTotal, 1e-9, what)
            assertEquals(qty * 18.0, inv.taxAmount, 1e-9, what)
            // Only a credit invoice leaves an amount due; every other mode counts as paid in full.
            assertEquals(if (mode == "CREDIT") inv.grandTotal else 0.0, inv.balanceDue, 1e-9, what)
            assertEquals(stock, shop.stock(p), 1e-9, what)
            assertEquals(balance, shop.balance(c), 1e-9, what)
            assertEquals(listOf(khata), khataTypes(inv), what)
        }
        // A credit bill for 2 units: stock 50 - 2 = 48, balance 0 + 2 x 118 = 236, recorded as
        // UDHAAR.
        check("BILL", "CREDIT", 2.0, stock = 48.0, balance = 236.0, khata = "UDHAAR")
        // A cash bill lowers stock but not the balance, and still leaves one khata row, of type
        // INVOICE.
        check("BILL", "CASH", 1.0, stock = 47.0, balance = 236.0, khata = "INVOICE")
        // A credit sale return puts 1 unit back (49 - 1 = 48 before, 48 after) and lowers the
        // balance by 118 to 118 as a JAMA row.
        check("SALE_RETURN", "CREDIT", 1.0, stock = 48.0, balance = 118.0, khata = "JAMA")
        check("SALE_RETURN", "UPI", 1.0, stock = 49.0, balance = 118.0, khata = "RETURN")
        // A credit purchase of 5 adds stock (49 + 5 = 54) and credits the party 5 x 118 = 590,
        // taking the balance to 118 - 590 = -472.
        check("PURCHASE", "CREDIT", 5.0, stock = 54.0, balance = -472.0, khata = "JAMA")
        // A credit purchase return of 2 takes stock down to 52 and moves the balance back up by
        // 236, to -236, as UDHAAR.
        check("PURCHASE_RETURN", "CREDIT", 2.0, stock = 52.0, balance = -236.0, khata = "UDHAAR")

        // Without GST shown, no tax is charged.
        val plain = RepoTestShop(gst = false)
        // The product still carries an 18% tax, but with GST hidden the bill is 2 x 100 = 200 with
        // no tax.
        val q = plain.product(stock = 5.0)
        val d = plain.customer()
        val inv = plain.save("BILL", "CREDIT", d, CartItem(q, 2.0))
        assertEquals(0.0, inv.taxAmount)
        assertEquals(200.0, inv.grandTotal, 1e-9)
        assertEquals(200.0, plain.balance(d), 1e-9)
        assertEquals(3.0, plain.stock(q), 1e-9)
    }

    @Test
    fun cancelAndDeleteReverseEachType() {
        val shop = RepoTestShop(gst = true)
        val p = shop.product(stock = 50.0)
        val c = shop.customer()
        // 4 types x 2 modes x 2 ways gives 16 rounds on the same product and customer. Each round
        // must bring stock back to 50 and the balance back to 0, so anything a reversal leaves
        // behind carries into the next round.
        for (type in listOf("BILL", "SALE_RETURN", "PURCHASE", "PURCHASE_RETURN"))
            for (mode in listOf("CREDIT", "CASH"))
                for (cancel in listOf(true, false)) {
                    val what = "$type $mode ${if (cancel) "cancel" else "delete"}"
                    val inv = shop.save(type, mode, c, CartItem(p, 3.0))
                    runBlocking {
                        if (cancel) {
                            // The first cancel reports true and marks the invoice CANCELLED
                            // instead of removing it.
                            assertEquals(true, shop.repo.cancelInvoice(inv.id, "test"), what)
                            assertEquals("CANCELLED", shop.repo.getInvoiceById(inv.id)!!.status, what)
                            // A second cancel, or a delete after it, reverses nothing again.
                            assertEquals(false, shop.repo.cancelInvoice(inv.id, "again"), what)
                            // After the cancel, stock and balance are already back to their
                            // starting values.
                            assertEquals(listOf(50.0, 0.0), listOf(shop.stock(p), shop.balance(c)), what)
                            // Deleting an already cancelled invoice still succeeds. The shared
                            // checks below show that it does not reverse stock or balance a second
                            // time.
                            assertEquals(true, shop.repo.deleteInvoice(inv.id), what)
                        } else {
                            assertEquals(true, shop.repo.deleteInvoice(inv.id), what)
                            // A plain delete removes the invoice row entirely.
                            assertNull(shop.repo.getInvoiceById(inv.id), what)
                        }
                    }
                    assertEquals(50.0, shop.stock(p), 1e-9, what)
                    assertEquals(0.0, shop.balance(c), 1e-9, what)
                    // Whichever way the invoice was reversed, no khata row for it is left.
                    assertEquals(emptyList(), khataTypes(inv), what)
                }
    }
}
