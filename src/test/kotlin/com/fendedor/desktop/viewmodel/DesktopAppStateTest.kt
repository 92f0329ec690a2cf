/*
 * Tests DesktopAppState jobs for khata, billing, returns, reports, expenses, capital, staff and
 * shops, signed out, on the shared database. sellOnCredit builds the common case used by several
 * tests: a tagged product, a tagged customer and a saved credit bill. The tests then check stock,
 * ledger and list effects through the state's own lists. Every job is followed by settle, so its
 * coroutine and the list reloads have finished before the checks run.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.repository.DesktopRepository
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The state's jobs, signed out (no cloud calls), on the real database. */
class DesktopAppStateTest : StateTest() {
    /** Sells 2 x 50.0 of a new 10-piece product on credit to a new customer. */
    private suspend fun DesktopAppState.sellOnCredit(): Invoice {
        addProductOrService(Product(name = "Soap $tag", rate = 50.0, currentStock = 10.0)); settle()
        addCustomer("Buyer $tag", "9000000000", "", "", 0.0); settle()
        addItemToCart(products.first { it.name == "Soap $tag" })
        // Raises the line from 1 to 2 pieces, as the later stock of 8.0 and balance of 100.0 show.
        updateCartItemQuantity(cart.first(), 1.0)
        selectedBillingCustomer = customers.first { it.name == "Buyer $tag" }
        billingPaymentMode = "CREDIT"
        var saved: Invoice? = null
        completeSaleAndPrint { saved = it }; settle()
        // If nothing was saved, the failure message shows the state's status message.
        return checkNotNull(saved) { statusMessage.toString() }
    }

    @Test
    fun customerUdhaarAndJama() = withState {
        addCustomer("Ravi $tag", "9000000001", "", "", 0.0); settle()
        assertEquals("Ravi $tag", selectedCustomer?.name)
        recordKhata("UDHAAR", 500.0, "goods"); settle()
        recordKhata("JAMA", 200.0, "cash"); settle()
        // A 500.0 udhaar less a 200.0 jama leaves a balance of 300.0.
        assertEquals(300.0, selectedCustomer?.khataBalance)
        assertEquals(setOf("UDHAAR", "JAMA"), customerTransactions.map { it.type }.toSet())
    }

    @Test
    fun saleSavesInvoiceMovesStockAndKhata() = withState {
        val invoice = sellOnCredit()
        assertTrue(cart.isEmpty())
        assertEquals(invoice.id, recentInvoices.first { it.billNumber == invoice.billNumber }.id)
        // Selling 2 of 10 leaves 8, and 2 x 50.0 on credit puts 100.0 on the buyer's khata.
        assertEquals(8.0, products.first { it.name == "Soap $tag" }.currentStock)
        assertEquals(100.0, customers.first { it.name == "Buyer $tag" }.khataBalance)
    }

    @Test
    fun cancelReversesSale() = withState {
        val invoice = sellOnCredit()
        cancelInvoice(invoice); settle()
        assertEquals("CANCELLED", recentInvoices.first { it.id == invoice.id }.status)
        // Cancelling puts the 2 pieces back and clears the 100.0 from the khata.
        assertEquals(10.0, products.first { it.name == "Soap $tag" }.currentStock)
        assertEquals(0.0, customers.first { it.name == "Buyer $tag" }.khataBalance)
    }

    @Test
    fun returnAutofillsCartFromOriginalBillEvenWhenItsProductIsGone() = withState {
        val invoice = sellOnCredit()
        deleteProduct(products.first { it.name == "Soap $tag" }.id); settle()
        billingInvoiceType = "SALE_RETURN"
        autofillFromOriginalInvoice(invoice.billNumber); settle()
        assertEquals(invoice.id, linkedOriginalInvoice?.id)
        val line = cart.single()
        // The return line copies quantity 2 and rate 50.0 from the bill, even though the product
        // row is gone.
        assertEquals(listOf(2.0, 50.0, 50.0), listOf(line.quantity, line.customRate, line.product.rate))
    }

    @Test
    fun reportListsTheMonthsSale() = withState {
        val invoice = sellOnCredit()
        activeReportType = "SALES"
        loadReport(); settle()
        assertTrue(reportRows.any { it.id == invoice.billNumber })
    }

    @Test
    fun addAndDeleteExpense() = withState {
        addExpense("Tea $tag", "Misc", 40.0, ""); settle()
        val expense = expenses.first { it.title == "Tea $tag" }
        deleteExpense(expense.id); settle()
        assertTrue(expenses.none { it.title == "Tea $tag" })
        assertEquals("Expense entry removed.", statusMessage)
    }

    @Test
    fun capitalEntry() = withState {
        val before = capitalSummary.totalInvested
        addCapitalTransaction(1000.0, "INVESTMENT", notes = "cap $tag"); settle()
        // With no staff logged in, entries are recorded as made by "Owner".
        assertEquals("Owner", capitalRecords.first { it.notes == "cap $tag" }.createdBy)
        assertEquals(before + 1000.0, capitalSummary.totalInvested)
    }

    @Test
    fun staffWithPinLogsInWithTheirAuthorities() = withState {
        addOrUpdateStaff(StaffMember(name = "Asha $tag", passcodePin = "4321", permissions = "CREATE_BILL,VIEW_REPORTS")); settle()
        val staff = staffList.first { it.name == "Asha $tag" }
        assertFalse(loginStaff(staff, "1111"))
        assertTrue(loginStaff(staff, "4321"))
        assertTrue(hasPermission("VIEW_REPORTS"))
        assertFalse(hasPermission("MANAGE_STAFF"))
        logoutStaff()
        // After staff logout the owner's full permissions apply again.
        assertTrue(hasPermission("MANAGE_STAFF"))
    }

    @Test
    fun createAndSwitchShops() = withState {
        createShop(BusinessProfile(name = "Branch $tag")); settle()
        val branch = allShops.first { it.name == "Branch $tag" }
        // createShop makes the new shop the active one.
        assertEquals(branch.id, activeShopId)
        assertEquals("Branch $tag", businessProfile.name)
        switchShop(1); settle()
        assertEquals(1, businessProfile.id)
    }
}
