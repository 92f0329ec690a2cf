package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DesktopAppState(val repository: DesktopRepository) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * keeps the state writes below on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Load active shop profile
    fun loadBusinessProfile() {
        scope.launch {
            val profile = repository.getBusinessProfile(activeShopId)
            businessProfile = profile
        }
    }

    // Update business profile settings and sync to Cloud
    fun updateBusinessProfile(updated: BusinessProfile) {
        scope.launch {
            // The local save runs first, so if it throws, state stays unchanged and nothing is
            // pushed to the cloud.
            repository.updateBusinessProfile(updated)
            businessProfile = updated
            // Only the shop with the matching id is replaced, so the shop list matches the saved
            // profile.
            allShops = allShops.map { if (it.id == updated.id) updated else it }
            val username = currentUserAccount?.username
            // The cloud push is skipped when there is no signed-in user or the username is blank.
            if (!username.isNullOrBlank()) {
                DesktopCloudSync.pushBusinessProfile(updated, username)
            }
            statusMessage = "Business profile & settings updated successfully!"
        }
    }

    fun updateCustomer(customer: Customer) {
        scope.launch {
            repository.updateCustomer(customer)
            editingCustomer = null
            statusMessage = "Customer '${customer.name}' updated!"
            loadCustomers()
            // Refresh selected if it's the one updated
            if (selectedCustomer?.id == customer.id) {
                selectedCustomer = customer
            }
            currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushCustomer(customer, username)
            }
        }
    }

    fun deleteCustomer(id: Int) {
        // This is cleared before the launch so the confirmation closes at once, not after the
        // delete finishes.
        customerToDelete = null
        scope.launch {
            repository.deleteCustomer(id)
            customerToDelete = null
            if (selectedCustomer?.id == id) {
                selectedCustomer = null
                customerTransactions = emptyList()
            }
            statusMessage = "Customer removed from Khata."
            loadCustomers()
            loadMetrics()
            currentUserAccount?.username?.let { username ->
                DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/customers/$id")
            }
        }
    }

    fun updateProduct(product: Product) {
        scope.launch {
            repository.updateProduct(product)
            editingProduct = null
            statusMessage = "Item '${product.name}' updated successfully!"
            loadProducts()
            loadMetrics()
            currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushProduct(product, username)
            }
        }
    }

    fun cancelInvoice(invoice: Invoice, reason: String = "") {
        cancelInvoice(invoice.id, reason)
    }
}
