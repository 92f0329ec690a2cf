package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopInvoicePrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Application state of the desktop client. The members below handle printing invoices,
 * generating share links, and loading expenses and recent invoices and transactions.
 *
 * Members used here and declared elsewhere in the class:
 *   val activeShopId: Int
 *   val currentUserAccount: UserAccount?
 *   val businessProfile: BusinessProfile
 *   var expenses: List<BusinessExpense> (private set)
 *   var recentInvoices: List<Invoice> (private set)
 *   var recentTransactions: List<Pair<KhataTransaction, String>> (private set)
 *   var showAddExpenseDialog: Boolean
 *   var statusMessage: String?
 *   var latestShareLink: String?
 *   fun loadMetrics()
 *   fun loadReport()
 *   fun completeSaleAndPrint(onSuccess: (Invoice) -> Unit)
 *   private fun generateShareLinkAfterSale(invoice: Invoice): Unit
 *   private fun ignoreShareLink(link: String): Unit
 */
class DesktopAppState(
    val repository: DesktopRepository,
    private val scope: CoroutineScope,
    private val cart: SnapshotStateList<CartItem>
) {
    fun printInvoice(invoice: Invoice) {
        scope.launch {
            try {
                val items = repository.getInvoiceItems(invoice.id)
                // A customerId of zero or less means no linked customer, so the invoice prints
                // with a null customer.
                val customer = if (invoice.customerId > 0) repository.getCustomerById(invoice.customerId) else null
                DesktopInvoicePrinter.printOrPreviewInvoice(invoice, items, businessProfile, customer)
            } catch (e: Throwable) {
                e.printStackTrace()
                statusMessage = "Print error: ${e.localizedMessage ?: e.message}"
            }
        }
    }

    fun printInvoiceById(invoiceId: Int) {
        scope.launch {
            try {
                val inv = repository.getInvoiceById(invoiceId)
                if (inv != null) {
                    // printInvoice starts its own coroutine, so print failures are reported there
                    // as "Print error", never by the handler below.
                    printInvoice(inv)
                } else {
                    statusMessage = "Invoice #$invoiceId not found."
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                statusMessage = "Error opening bill: ${e.localizedMessage ?: e.message}"
            }
        }
    }

    fun generateShareLink(
        invoice: Invoice,
        onLinkReady: (String) -> Unit = { ignoreShareLink(it) }
    ) {
        scope.launch {
            val items = repository.getInvoiceItems(invoice.id)
            // Only a failed Result sets the error message. An exception from getInvoiceItems is
            // not caught here. onLinkReady runs only on success.
            repository.generateAndPublishInvoiceShareLink(invoice, items)
                .onSuccess { url ->
                    latestShareLink = url
                    statusMessage = "Online invoice link generated!"
                    onLinkReady(url)
                }
                .onFailure { err ->
                    statusMessage = "Share Link Error: ${err.message}"
                }
        }
    }

    fun generateShareLink() {
        // An empty cart has no sale to save, so nothing happens and no message is set. Otherwise
        // the sale is completed first and the link is built for the saved invoice.
        if (cart.isEmpty()) return
        completeSaleAndPrint { savedInvoice ->
            generateShareLinkAfterSale(savedInvoice)
        }
    }

    fun loadExpenses() {
        scope.launch {
            expenses = repository.getExpenses(activeShopId)
        }
    }

    fun addExpense(title: String, category: String, amount: Double, notes: String) {
        scope.launch {
            val saved = repository.addExpense(title, category, amount, notes, activeShopId)
            showAddExpenseDialog = false
            statusMessage = "Expense '₹${amount} - ${title}' recorded!"
            loadExpenses()
            loadMetrics()
            loadReport()
            // The cloud push runs only when an account is signed in. The reloads above start their
            // own coroutines and are not awaited.
            currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushExpense(saved, username)
            }
        }
    }

    fun loadRecentInvoices() {
        scope.launch {
            // At most 50 invoices of the active shop.
            recentInvoices = repository.getRecentInvoices(50, activeShopId)
        }
    }

    fun loadRecentTransactions() {
        scope.launch {
            // At most 15 transactions of the active shop.
            recentTransactions = repository.getRecentTransactions(15, activeShopId)
        }
    }
}
