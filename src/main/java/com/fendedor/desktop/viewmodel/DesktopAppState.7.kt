package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.mutableStateListOf
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffAuthorities
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DesktopAppState {

    val repository = DesktopRepository()
    private val scope = CoroutineScope(Dispatchers.Default)

    fun addProductOrService(p: Product) {
        scope.launch {
            val pWithShop = p.copy(shopId = activeShopId)
            val insertedProduct = repository.addProductOrService(pWithShop)
            showAddProductDialog = false
            showAddServiceDialog = false
            statusMessage = "${insertedProduct.type} '${insertedProduct.name}' added successfully!"
            loadProducts()
            loadMetrics()
            
            // Instant targeted cloud push sync
            val account = currentUserAccount
            if (account != null) {
                DesktopCloudSync.pushProduct(insertedProduct, account.username)
            }
        }
    }

    fun deleteProduct(id: Int) {
        productToDelete = null
        scope.launch {
            repository.deleteProduct(id)
            productToDelete = null
            statusMessage = "Item deleted from catalog."
            loadProducts()
            loadMetrics()
            
            // Instant targeted cloud delete sync
            val account = currentUserAccount
            if (account != null) {
                DesktopCloudSync.deleteProduct(id, activeShopId, account.username)
            }
        }
    }

    fun loadStaff() {
        scope.launch {
            val list = repository.getStaffMembers(activeShopId)
            staffList = list
        }
    }

    fun addOrUpdateStaff(staff: StaffMember) {
        scope.launch {
            val updated = repository.addOrUpdateStaff(staff.copy(shopId = activeShopId))
            showAddStaffDialog = false
            statusMessage = "Staff '${updated.name}' saved!"
            loadStaff()
            loadMetrics()
            
            // Instant cloud sync
            val account = currentUserAccount
            if (account != null) {
                DesktopCloudSync.pushStaff(updated, account.username)
            }
        }
    }

    fun deleteStaff(id: Int) {
        scope.launch {
            repository.deleteStaff(id)
            statusMessage = "Staff member removed."
            if (activeStaffMember?.id == id) {
                activeStaffMember = null
                billingStaffName = ""
            }
            loadStaff()
            loadMetrics()
            
            // Instant cloud sync delete
            val account = currentUserAccount
            if (account != null) {
                DesktopCloudSync.deleteStaff(id, activeShopId, account.username)
            }
        }
    }

    fun hasPermission(authority: String): Boolean {
        val active = activeStaffMember ?: return true // Fallback: Owner/Admin has full permissions
        return StaffAuthorities.hasPermission(active.permissions, authority)
    }

    /**
     * Attempts to authenticate and activate a staff session.
     * Returns true on match, false otherwise.
     */
    fun loginStaff(staff: StaffMember, pin: String): Boolean {
        if (staff.passcodePin.trim() == pin.trim()) {
            activeStaffMember = staff
            billingStaffName = staff.name
            statusMessage = "Staff operator switched to '${staff.name}' (${staff.role})."
            showStaffLoginDialog = false
            return true
        }
        return false
    }

    fun logoutStaff() {
        val name = activeStaffMember?.name ?: "Staff"
        activeStaffMember = null
        billingStaffName = ""
        statusMessage = "Switched to Owner / Admin account mode."
        showStaffLoginDialog = false
    }

    // --- BILLING VIEW STATE ---
    val cart = mutableStateListOf<CartItem>()

    fun addItemToCart(product: Product) {
        val index = cart.indexOfFirst { it.product.id == product.id }
        if (index >= 0) {
            val existing = cart[index]
            cart[index] = existing.copy(quantity = existing.quantity + 1.0)
        } else {
            cart.add(CartItem(product, 1.0))
        }
    }

    fun updateCartItemQuantity(item: CartItem, delta: Double) {
        val index = cart.indexOfFirst { it.product.id == item.product.id }
        if (index >= 0) {
            val existing = cart[index]
            val newQty = existing.quantity + delta
            if (newQty <= 0.0) {
                cart.removeAt(index)
            } else {
                cart[index] = existing.copy(quantity = newQty)
            }
        }
    }

    fun removeCartItem(item: CartItem) {
        cart.removeAll { it.product.id == item.product.id }
    }

    fun updateCartItemTax(item: CartItem, newTaxPercentage: Double) {
        val index = cart.indexOfFirst { it.product.id == item.product.id }
        if (index >= 0) {
            val existing = cart[index]
            cart[index] = existing.copy(taxPercentage = newTaxPercentage)
        }
    }

    fun applyGstToAllCartItems(newTaxPercentage: Double) {
        for (i in cart.indices) {
            val existing = cart[i]
            cart[i] = existing.copy(taxPercentage = newTaxPercentage)
        }
    }

    fun clearCart() {
        cart.clear()
        billingDiscountValue = 0.0
        clearReferenceInvoice()
    }

}
