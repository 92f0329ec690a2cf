package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.mutableStateListOf
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DesktopAppState {
    private val scope = CoroutineScope(Dispatchers.Main)
    val repository = DesktopRepository()

    val cart = mutableStateListOf<CartItem>()

    fun completeSaleAndPrint(onSuccess: (Invoice) -> Unit) {
        // Returns while a save is in flight, so a repeated click does not bill the same cart
        // twice.
        if (isSavingInvoice) return
        if (cart.isEmpty()) {
            setStatusMessage("Cart is empty! Add items before billing.")
            return
        }
        val cust = selectedBillingCustomer
        // Id 0 marks a walk-in sale. Khata and customer sync below run only for ids above 0.
        val custId = cust?.id ?: 0
        val custName = cust?.name ?: walkInCustomerName.ifBlank { "Walk-in Customer" }
        val custPhone = cust?.phone ?: walkInCustomerPhone
        val explicitRef = linkedOriginalInvoice?.let { "Ref: ${it.billNumber}" } ?: ""

        // The coroutine bills this copy, so changes to the live cart during the save do not alter
        // what is billed.
        val cartSnapshot = cart.toList()
        val invDateMillis = parseBillingDateToMillis(billingInvoiceDate)
        val customNumber = billingCustomInvoiceNumber.trim()

        scope.launch {
            isSavingInvoice = true
            try {
                val invoice = repository.saveInvoice(
                    customerId = custId,
                    customerName = custName,
                    customerPhone = custPhone,
                    cartItems = cartSnapshot,
                    paymentMode = billingPaymentMode,
                    invoiceType = billingInvoiceType,
                    discountType = billingDiscountType,
                    discountValue = billingDiscountValue,
                    staffName = billingStaffName,
                    notes = explicitRef,
                    shopId = activeShopId,
                    invoiceNumberPrefixOverride = customNumber,
                    invoiceDateMillis = invDateMillis
                )
                // Cart and billing inputs are reset only after saveInvoice returns, so a failed
                // save leaves them for a retry.
                cart.clear()
                clearReferenceInvoice()
                billingDiscountValue = 0.0
                billingCustomInvoiceNumber = ""

                setStatusMessage("Invoice #${invoice.billNumber} saved successfully (₹${String.format(Locale.US, "%.2f", invoice.grandTotal)})!")
                loadRecentInvoices()
                loadMetrics()
                loadProducts() // Sync updates to stock quantity UI
                loadCustomers() // Recalculation of balance dues updates in khata UI
                // Refresh selected customer transactions to show new bill and increased balance due
                selectedCustomer?.let { sc ->
                    val updated = customers.find { it.id == sc.id }
                    // If the customer is missing from the reloaded list, the old selection is
                    // kept.
                    if (updated != null) {
                        selectedCustomer = updated
                    }
                    setCustomerTransactions(repository.getTransactionsForCustomer(sc.id))
                }

                // Background Cloud Sync (Invoice, Items, Transaction, Customer and Stock Quantities)
                val user = currentUserAccount?.username
                if (user != null) {
                    try {
                        val items = repository.getInvoiceItems(invoice.id)
                        DesktopCloudSync.pushInvoice(invoice, items, user)
                        
                        if (invoice.customerId > 0) {
                            val txs = repository.getTransactionsForCustomer(invoice.customerId)
                            // Only a stored transaction (id above 0) linked to this invoice is
                            // pushed.
                            val thisTx = txs.find { it.invoiceId == invoice.id && it.id > 0 }
                            thisTx?.let {
                                DesktopCloudSync.pushKhataTransaction(it, user)
                            }
                            // Sync customer balance update
                            repository.getCustomerById(invoice.customerId)?.let { cust ->
                                DesktopCloudSync.pushCustomer(cust, user)
                            }
                        }
                        
                        // Sync stock quantity updates for purchased products
                        val relevantProductIds = mutableSetOf<Int>()
                        // Product ids come from both the cart and the saved items. The set pushes
                        // each product once, and services are skipped because they have no stock.
                        cartSnapshot.forEach { 
                            if (it.product.id > 0 && !it.product.type.equals("SERVICE", ignoreCase = true)) {
                                relevantProductIds.add(it.product.id)
                            }
                        }
                        items.forEach {
                            if (it.productId > 0 && !it.itemType.equals("SERVICE", ignoreCase = true)) {
                                relevantProductIds.add(it.productId)
                            }
                        }
                        
                        relevantProductIds.forEach { prodId ->
                            repository.getProductById(prodId).let { product ->
                                if (product != null) {
                                    DesktopCloudSync.pushProduct(product, user)
                                }
                            }
                        }
                    } catch (cloudEx: Exception) {
                        // A cloud failure only logs. The sale stays saved and onSuccess still
                        // runs.
                        println("[CloudSync] Background invoice sync deferred: ${cloudEx.message}")
                    }
                }

                // Runs only after the save, the UI refresh and the sync attempt have finished.
                onSuccess(invoice)
            } catch (e: Throwable) {
                // Any failure from saving or refreshing ends up here, shown as a status message,
                // and onSuccess is skipped.
                e.printStackTrace()
                setStatusMessage("Error saving bill: ${e.localizedMessage ?: e.message}")
            } finally {
                // Clears the flag on success and on failure, so billing is never left locked.
                isSavingInvoice = false
            }
        }
    }

}
