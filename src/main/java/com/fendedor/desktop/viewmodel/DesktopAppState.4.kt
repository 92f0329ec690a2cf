package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.StockTransferRecord
import com.fendedor.desktop.data.model.UserAccount
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// This file shows part 4 of 13 of the DesktopAppState class. This part holds the
// state-backed dialog and status properties, the session and license handling,
// the cloud sync, the logout and shop switching, and the shop loading and creation.
// Members used here but declared in other parts:
// fun getCurrentUserAccount(): UserAccount?
// fun setCurrentUserAccount(account: UserAccount?)
// fun getActiveShopId(): Int
// fun setActiveShopId(i: Int)
// fun getAllShops(): List<BusinessProfile>
// fun setAllShops(list: List<BusinessProfile>)
// fun loadCapitalRecords()
// fun loadMetrics()
// fun loadCustomers(s: String = ...)
// fun loadProducts(s: String = ..., s1: String = ...)
// fun loadStaff()
// fun loadExpenses()
// fun loadRecentInvoices()
// fun loadRecentTransactions()
// fun loadBusinessProfile()
// fun loadGstPayments()
// fun loadReport()
// fun loadStockTransfers()
class DesktopAppState {
    // ─── Database & Repo ───
    val repository = DesktopRepository()
    /**
     * State is written on the main dispatcher, the thread Compose reads from.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // ─── Observable Data States ───
    var stockTransfers by mutableStateOf<List<StockTransferRecord>>(emptyList())
        private set

    // POS Cart
    val cart = mutableStateListOf<CartItem>()

    // Dialog visibility toggles
    var showAddCustomerDialog by mutableStateOf(false)
    var showGiveUdhaarDialog by mutableStateOf(false)
    var showReceiveJamaDialog by mutableStateOf(false)
    var showAddProductDialog by mutableStateOf(false)
    var showAddServiceDialog by mutableStateOf(false)
    var showAddStaffDialog by mutableStateOf(false)
    var showAddShopDialog by mutableStateOf(false)
    var showAddExpenseDialog by mutableStateOf(false)

    // Status and Share Link States
    var statusMessage by mutableStateOf<String?>(null)
    var latestShareLink by mutableStateOf<String?>(null)

    // License States
    var licenseInfo by mutableStateOf<AppLicenseInfo>(DesktopLicenseManager.getLicenseInfo())
    var showActivationDialog by mutableStateOf(false)
    var isSyncingCloud by mutableStateOf(false)

    // ─── Session, License & Cloud Sync ───

    fun checkSession() {
        currentUserAccount = DesktopFirebaseAuth.getLocalLoggedInUser()
    }

    fun refreshLicense() {
        licenseInfo = DesktopLicenseManager.getLicenseInfo()
    }

    fun onLicenseUpdated(newInfo: AppLicenseInfo) {
        licenseInfo = newInfo
        showActivationDialog = false
        statusMessage = "FendeDor Desktop activated successfully!"
    }

    fun onLoginSuccess(user: UserAccount) {
        currentUserAccount = user
        // Falls back to the username when the shopkeeper name is blank.
        statusMessage = "Welcome, ${user.shopkeeperName.ifBlank { user.username }}! Syncing cloud data..."
        // Run full synchronization
        syncCloud(user.username)
    }

    fun syncCloud(username: String = currentUserAccount?.username ?: "") {
        // Returns when no user is logged in (the default is blank) or a sync is already running,
        // so a second call never starts a parallel sync.
        if (username.isBlank() || isSyncingCloud) return
        scope.launch {
            isSyncingCloud = true
            val res = DesktopCloudSync.syncAllDataForUser(username)
            // The flag is cleared before the result is checked, so both the success and the
            // failure paths leave a new sync allowed.
            isSyncingCloud = false
            if (res.success) {
                statusMessage = "Cloud Sync complete: ${res.customerCount} customers, ${res.productCount} items, ${res.invoiceCount} invoices loaded."
                // Reloads every list so the synced records appear.
                refreshAll()
            } else {
                statusMessage = res.message
            }
        }
    }

    fun logout(onLoggedOut: () -> Unit) {
        DesktopFirebaseAuth.logoutLocally()
        // Shop data is wiped before refreshAll, so the reload below fills every list from an empty
        // database.
        DesktopDatabase.clearAllShopData()
        currentUserAccount = null
        cart.clear()
        refreshAll()
        statusMessage = "You have been logged out."
        // Runs last, after all session state has been reset.
        onLoggedOut()
    }

    fun switchShop(shopId: Int) {
        activeShopId = shopId
        refreshAll()
        statusMessage = "Switched to Shop #$shopId"
    }

    fun refreshAll() {
        loadShops()
        loadBusinessProfile()
        loadCustomers()
        loadProducts()
        loadRecentInvoices()
        loadExpenses()
        loadStaff()
        loadGstPayments()
        loadRecentTransactions()
        loadReport()
        loadMetrics()
        loadStockTransfers()
        loadCapitalRecords()
    }

    fun loadShops() {
        scope.launch {
            allShops = repository.getAllShops()
            // An empty shop list keeps activeShopId as it is. Otherwise a stale id moves to the
            // first shop. switchShop reloads the shops, but the id then matches, so it does not
            // switch again.
            if (allShops.isNotEmpty() && allShops.none { it.id == activeShopId }) {
                switchShop(allShops.first().id)
            }
        }
    }

    fun createShop(profile: BusinessProfile) {
        scope.launch {
            val created = repository.createShop(profile)
            showAddShopDialog = false
            statusMessage = "Shop '${created.name}' created!"
            loadShops()
            // Switches at once without waiting for loadShops, which runs in its own coroutine;
            // switchShop reloads everything anyway.
            switchShop(created.id)
            // Push the new shop to the cloud
            val username = currentUserAccount?.username
            // The shop is pushed to the cloud only when a user is logged in. Otherwise it stays
            // local.
            if (username != null) {
                DesktopCloudSync.pushBusinessProfile(created, username)
            }
        }
    }
}
