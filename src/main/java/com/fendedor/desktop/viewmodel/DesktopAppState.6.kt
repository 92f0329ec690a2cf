package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DesktopAppState(
    private val repository: DesktopRepository,
    private val scope: CoroutineScope
) {
    // --- Loading functions ---
    fun loadMetrics() {
        scope.launch {
            metrics = repository.getDashboardMetrics(activeShopId)
        }
    }

    fun loadCustomers(query: String = customerSearchQuery) {
        scope.launch {
            customers = repository.getCustomers(query, activeShopId)
            if (selectedCustomer == null && customers.isNotEmpty()) {
                selectCustomer(customers.first())
            } else {
                // A selected customer missing from the filtered list keeps its old data and
                // transactions.
                selectedCustomer?.let { current ->
                    val updated = customers.find { it.id == current.id }
                    if (updated != null) {
                        selectedCustomer = updated
                        customerTransactions = repository.getTransactionsForCustomer(updated.id)
                    }
                }
            }
        }
    }

    fun selectCustomer(customer: Customer) {
        // The selection changes at once, while the previous customer's transactions stay until the
        // load finishes.
        selectedCustomer = customer
        scope.launch {
            customerTransactions = repository.getTransactionsForCustomer(customer.id)
        }
    }

    fun addCustomer(name: String, phone: String, address: String, gstin: String, openingBalance: Double) {
        scope.launch {
            val newCustomer = repository.addCustomer(name, phone, address, gstin, openingBalance, activeShopId)
            showAddCustomerDialog = false
            statusMessage = "Customer '${newCustomer.name}' added successfully!"
            // loadCustomers and loadMetrics launch their own coroutines and are not awaited;
            // selectCustomer below runs without waiting for them.
            loadCustomers()
            loadMetrics()
            selectCustomer(newCustomer) // Auto select new customer

            // Trigger Cloud Sync if user logged in
            currentUserAccount?.username?.let { uid ->
                DesktopCloudSync.pushCustomer(newCustomer, uid)
            }
        }
    }

    fun recordKhata(type: String, amount: Double, description: String) {
        // The customer is captured at call time, so the entry goes to them even if the selection
        // changes before the coroutine runs.
        val cust = selectedCustomer ?: return
        scope.launch {
            repository.recordKhataTransaction(cust.id, type, amount, description, null, activeShopId)
            // Any type other than "UDHAAR" closes the jama dialog.
            if (type == "UDHAAR") {
                showGiveUdhaarDialog = false
            } else {
                showReceiveJamaDialog = false
            }
            statusMessage = "₹$amount $type entry recorded for ${cust.name}."
            loadCustomers()
            selectCustomer(cust)
            loadMetrics()
            loadRecentTransactions()

            // Trigger Cloud Sync if user logged in
            currentUserAccount?.username?.let { uid ->
                val txs = repository.getTransactionsForCustomer(cust.id)
                // Only the first entry of the returned list is pushed.
                txs.firstOrNull()?.let { DesktopCloudSync.pushKhataTransaction(it, uid) }
                // The customer is read again here rather than pushing cust, which was captured
                // before this entry was recorded.
                repository.getCustomerById(cust.id)?.let { DesktopCloudSync.pushCustomer(it, uid) }
            }
        }
    }

    fun loadProducts(query: String = productSearchQuery, filter: String = productTypeFilter) {
        scope.launch {
            products = repository.getProducts(query, filter, activeShopId)
        }
    }

}
