package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Invoice cancellation and deletion flows, the expense deletion launcher and the GST
// payments loader. Members used here that are declared elsewhere in the class:
//   val repository: DesktopRepository
//   val currentUserAccount: UserAccount?
//   var showCancelInvoiceDialog: Boolean
//   val activeShopId: Int
//   val selectedCustomer: Customer?
//   private var customerTransactions: List<KhataTransaction>
//   private var gstPayments: List<GstPayment>
//   var invoiceToDelete: Invoice?
//   var expenseToDelete: BusinessExpense?
//   var statusMessage: String?
//   fun loadMetrics()
//   fun loadCustomers(search: String? = null)
//   fun loadProducts(search: String? = null, category: String? = null)
//   fun loadRecentInvoices()
//   fun loadReport()
class DesktopAppState(
    highContrast: Boolean = false,
    biometricLock: Boolean = false
) {
    val repository = DesktopRepository()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope, and the
     * Main dispatcher keeps the state writes below on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun cancelInvoice(id: Int, reason: String = "") {
        // The dialog closes before the work starts, so it shuts whether or not the cancel
        // succeeds.
        invoiceToDelete = null
        showCancelInvoiceDialog = false
        scope.launch {
            try {
                val success = repository.cancelInvoice(id, reason)
                if (success) {
                    invoiceToDelete = null
                    showCancelInvoiceDialog = false
                    statusMessage = "Bill cancelled & marked VOID. Stock and accounts reversed!"
                    loadRecentInvoices()
                    loadMetrics()
                    loadProducts()
                    loadCustomers()
                    loadReport()
                    // The open customer's ledger is refreshed so it shows the reversed entries.
                    if (selectedCustomer != null) {
                        customerTransactions = repository.getTransactionsForCustomer(selectedCustomer!!.id)
                    }

                    // Sync the voided invoice and its affected products to the cloud.
                    try {
                        // Read again after the cancel, so the cloud gets the invoice as stored
                        // after cancellation.
                        val updatedInv = repository.getInvoiceById(id)
                        val username = currentUserAccount?.username
                        if (updatedInv != null && username != null) {
                            val items = repository.getInvoiceItems(id)
                            DesktopCloudSync.pushInvoice(updatedInv, items, username)
                            items.forEach { item ->
                                if (item.productId > 0 && !item.itemType.equals("SERVICE", ignoreCase = true)) {
                                    val prod = repository.getProductById(item.productId)
                                    if (prod != null) {
                                        DesktopCloudSync.pushProduct(prod, username)
                                    }
                                }
                            }
                        }
                    } catch (syncEx: Exception) {
                        println("[CloudSync] Background invoice cancellation sync deferred: " + syncEx.message)
                    }
                } else {
                    statusMessage = "Failed to cancel invoice #$id."
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                statusMessage = "Error cancelling invoice: ${e.localizedMessage ?: e.message}"
            }
        }
    }

    /**
     * Uses the default restoreStock = true.
     */
    fun deleteInvoice(invoice: Invoice) = deleteInvoice(invoice.id)

    fun deleteInvoice(id: Int, restoreStock: Boolean = true) {
        invoiceToDelete = null
        scope.launch {
            // Items are read before the delete because the product push below still needs them
            // once the invoice is gone.
            val items = repository.getInvoiceItems(id)
            repository.deleteInvoice(id, restoreStock)
            invoiceToDelete = null
            statusMessage = "Bill voided and deleted. Stock restored."
            loadRecentInvoices()
            loadMetrics()
            loadProducts()
            loadCustomers()
            loadReport()
            if (selectedCustomer != null) {
                customerTransactions = repository.getTransactionsForCustomer(selectedCustomer!!.id)
            }
            // With no signed-in user the local delete stands and no cloud call is made.
            val username = currentUserAccount?.username ?: return@launch
            DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/invoices/$id")
            // Products are pushed only when their stock was restored locally.
            if (restoreStock) {
                items.forEach { item ->
                    if (item.productId > 0 && !item.itemType.equals("SERVICE", ignoreCase = true)) {
                        repository.getProductById(item.productId)?.let { prod ->
                            DesktopCloudSync.pushProduct(prod, username)
                        }
                    }
                }
            }
        }
    }

    fun deleteExpense(id: Int) {
        expenseToDelete = null
        scope.launch {
            repository.deleteExpense(id)
        }
    }

    fun loadGstPayments() {
        scope.launch { gstPayments = repository.getGstPayments(activeShopId) }
    }

}
