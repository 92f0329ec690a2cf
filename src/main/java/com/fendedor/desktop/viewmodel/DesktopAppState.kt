/*
 * Holds the desktop app's screen state as Compose snapshot values and carries out each action the
 * UI starts. Each load method launches a repository read and writes the result into a state field.
 * Each change method goes through launchChange, so its local write and its cloud push run under
 * one lock. The init block reads the session and license and loads everything, then starts an
 * endless poll: it pulls cloud data every five seconds under the same lock and refreshes the
 * license every sixth tick. activeShopId scopes most reads and writes, so switching shops goes
 * through switchShop, which reloads every list. The billing fields (cart, discount, reference
 * invoice) feed the computed totals and completeSaleAndPrint, which saves the bill, resets the
 * form and pushes the bill and the products it touched.
 */
package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.DashboardMetrics
import com.fendedor.desktop.data.model.GstPayment
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.KhataTransaction
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.data.model.OwnerCapitalSummary
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.data.model.StaffAuthorities
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.model.StockTransferRecord
import com.fendedor.desktop.data.model.UserAccount
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopInvoicePrinter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The repository serves every local read and write below. The caller's scope supplies the context
 * and parent job for this class's own scope.
 */
class DesktopAppState(val repository: DesktopRepository, coroutineScope: CoroutineScope) {

    /**
     * Declared before scope because Kotlin runs property initializers in text order and the
     * scope's initializer reads it. It is joined into that scope's context and is handed this
     * state object.
     */
    val exceptionHandler = DesktopAppStateExceptionHandler(this)

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings. The caller's scope keeps
     * the Compose state writes on the UI thread, and cancelling it cancels this scope too.
     */
    val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[Job]) + exceptionHandler)

    /** Held by each cloud pull and by each local change with its push, so a pull never runs between the two. */
    private val syncLock = Mutex()

    /**
     * Every change method launches through here, so a cloud pull waits until the block and its
     * pushes have finished. The load calls made inside a block start coroutines of their own,
     * which do not hold the lock. Mutex is not reentrant, so a block must not call
     * syncLock.withLock itself. A launchChange started from inside a block just waits until that
     * block ends.
     */
    private fun launchChange(block: suspend CoroutineScope.() -> Unit) = scope.launch { syncLock.withLock { block() } }

    /**
     * Null means nobody is signed in. Every cloud push below is skipped while it is null, and the
     * poll skips its pull.
     */
    var currentUserAccount by mutableStateOf<UserAccount?>(null)
        private set

    /**
     * True for the length of one save in completeSaleAndPrint, which returns at once while it is
     * set.
     */
    var isSavingInvoice by mutableStateOf(false)
        private set

    /**
     * Visibility of the cancel-bill dialog and the bill text typed into it; cancelInvoice closes
     * the dialog before it starts.
     */
    var showCancelInvoiceDialog by mutableStateOf(false)
    var invoiceToCancelQuery by mutableStateOf("")

    /**
     * Starts at 1, and loadShops moves it to the first stored shop when no shop has this id.
     * Writing it directly reloads nothing; switchShop sets it and calls refreshAll.
     */
    var activeShopId by mutableStateOf(1)
    /**
     * Set by loadShops, and by updateBusinessProfile, which swaps in the edited entry by id.
     */
    var allShops by mutableStateOf<List<BusinessProfile>>(emptyList())
        private set
    var customers by mutableStateOf<List<Customer>>(emptyList())
        private set
    /**
     * The khata screen's customer. loadCustomers picks the first customer while this is null, and
     * otherwise replaces it with the fresh copy that has the same id.
     */
    var selectedCustomer by mutableStateOf<Customer?>(null)
    /**
     * The entries for selectedCustomer. They are reloaded whenever it is set through
     * selectCustomer or refreshed by loadCustomers.
     */
    var customerTransactions by mutableStateOf<List<KhataTransaction>>(emptyList())
        private set
    var customerSearchQuery by mutableStateOf("")
    var products by mutableStateOf<List<Product>>(emptyList())
        private set
    var productSearchQuery by mutableStateOf("")
    /**
     * Passed as the filter to repository.getProducts together with productSearchQuery.
     */
    var productTypeFilter by mutableStateOf("ALL")
    var staffList by mutableStateOf<List<StaffMember>>(emptyList())
        private set
    /**
     * Null means owner mode, where hasPermission grants every authority. loginStaff sets it, and
     * logoutStaff and deleteStaff clear it.
     */
    var activeStaffMember by mutableStateOf<StaffMember?>(null)
    var showStaffLoginDialog by mutableStateOf(false)
    var expenses by mutableStateOf<List<BusinessExpense>>(emptyList())
        private set
    var gstPayments by mutableStateOf<List<GstPayment>>(emptyList())
        private set
    var recentInvoices by mutableStateOf<List<Invoice>>(emptyList())
        private set
    var recentTransactions by mutableStateOf<List<Pair<KhataTransaction, String>>>(emptyList())
        private set
    var metrics by mutableStateOf(DashboardMetrics())
        private set
    /**
     * A default profile shown until loadBusinessProfile replaces it. Its two GST flags decide
     * isGstEnabled and so whether the cart carries tax.
     */
    var businessProfile by mutableStateOf(BusinessProfile(name = "My Store"))
        private set

    var capitalRecords by mutableStateOf<List<OwnerCapitalRecord>>(emptyList())
        private set
    /**
     * The repository's summary, with netProfit and netCapital replaced by the values that
     * loadCapitalRecords works out.
     */
    var capitalSummary by mutableStateOf(OwnerCapitalSummary())
        private set

    /**
     * A non-null target opens the matching edit or delete dialog. The delete methods null their
     * target before they launch, so the dialog closes at once.
     */
    var editingShop by mutableStateOf<BusinessProfile?>(null)
    var shopToDelete by mutableStateOf<BusinessProfile?>(null)
    var editingProduct by mutableStateOf<Product?>(null)
    var editingCustomer by mutableStateOf<Customer?>(null)
    var productToDelete by mutableStateOf<Product?>(null)
    var customerToDelete by mutableStateOf<Customer?>(null)
    var invoiceToDelete by mutableStateOf<Invoice?>(null)
    var expenseToDelete by mutableStateOf<BusinessExpense?>(null)
    var gstPaymentToDelete by mutableStateOf<GstPayment?>(null)

    /**
     * Visibility of the GST payment dialog; both recordGstPayment overloads close it after saving.
     */
    var showRecordGstPaymentDialog by mutableStateOf(false)

    var showGoToDialog by mutableStateOf(false)
    var showCaExportDialog by mutableStateOf(false)

    /**
     * Index of the tab shown on the reports screen.
     */
    var selectedReportTab by mutableStateOf(0)

    /**
     * A snapshot list, so Compose sees adds, removes and element swaps. Lines are replaced with
     * copies rather than changed in place, so each change goes through set. addItemToCart keeps
     * one line per product id, and the other cart methods find lines by that id.
     */
    val cart: SnapshotStateList<CartItem> = mutableStateListOf()
    var selectedBillingCustomer by mutableStateOf<Customer?>(null)
    /**
     * Code strings: payment mode starts as "CASH" and invoice type as "BILL". The return types
     * "SALE_RETURN", "RETURN" and "PURCHASE_RETURN" drive the reference-invoice search. Every
     * discount type except "PERCENTAGE" counts as a flat amount.
     */
    var billingPaymentMode by mutableStateOf("CASH")
    var billingInvoiceType by mutableStateOf("BILL")
    var billingDiscountType by mutableStateOf("FLAT")
    var billingDiscountValue by mutableStateOf(0.0)
    /**
     * Saved with each bill. loginStaff fills it, and logoutStaff and deleteStaff blank it.
     */
    var billingStaffName by mutableStateOf("")
    /**
     * Used for the bill only when no selectedBillingCustomer is set. A blank name is saved as
     * "Walk-in Customer".
     */
    var walkInCustomerName by mutableStateOf("Walk-in Cash Customer")
    var walkInCustomerPhone by mutableStateOf("")
    /**
     * Today's date, set when the state is created and again after each saved bill.
     * Locale.US keeps the digits ASCII in the dd-MM-yyyy text.
     */
    var billingInvoiceDate by mutableStateOf(SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date()))
    /**
     * Trimmed and passed as customBillNumber, then blanked after each saved bill.
     */
    var billingCustomInvoiceNumber by mutableStateOf("")
    /**
     * autofillFromOriginalInvoice sets these fields together and clearReferenceInvoice clears them
     * together. Only linkedOriginalInvoice adds the "Ref:" note to a saved bill.
     */
    var referenceInvoiceNumber by mutableStateOf("")
    var linkedOriginalInvoice by mutableStateOf<Invoice?>(null)
    var referenceLookupError by mutableStateOf<String?>(null)
    var referenceSuggestions by mutableStateOf<List<Invoice>>(emptyList())
    var isSearchingReference by mutableStateOf(false)

    /**
     * True when either GST display flag is on. When it is false, cartTotalTax is zero even though
     * the cart lines keep their tax percentages.
     */
    val isGstEnabled: Boolean 
        get() = businessProfile.showGstColumn || businessProfile.showGstSplit

    val cartSubTotal: Double get() = cart.sumOf { it.subTotal }
    /**
     * With a subtotal of 1000 and a value of 10, "PERCENTAGE" gives 100 and "FLAT" gives 10. The
     * amount is not capped here.
     */
    val cartDiscountAmount: Double get() = if (billingDiscountType == "PERCENTAGE") (cartSubTotal * (billingDiscountValue / 100.0)) else billingDiscountValue
    /**
     * Adds up each line's own taxAmount, so the bill discount does not lower the tax.
     */
    val cartTotalTax: Double get() = if (isGstEnabled) cart.sumOf { it.taxAmount } else 0.0
    /**
     * For a subtotal of 1000, a 10% discount (100) and tax of 180, the total is 1080. A flat
     * discount of 1500 gives −320, which is raised to 0.
     */
    val cartGrandTotal: Double get() {
        return maxOf(0.0, cartSubTotal - cartDiscountAmount + cartTotalTax)
    }

    /**
     * The report kind passed to repository.getReportRows.
     */
    var activeReportType by mutableStateOf("SALES")
    /**
     * "TODAY", "BETWEEN" or any other value. getDateRangeTimestamps treats any other value,
     * "THIS_MONTH" included, as the current month so far.
     */
    var reportDateRange by mutableStateOf("THIS_MONTH")

    // Start of the current month, local midnight
    var reportCustomStartDate by mutableStateOf(run {
        val c = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        c.timeInMillis
    })
    /**
     * Set when the state is created. setReportCustomDates keeps later values no later than the
     * time of the call.
     */
    var reportCustomEndDate by mutableStateOf(System.currentTimeMillis())
    var reportRows by mutableStateOf<List<ReportRow>>(emptyList())
        private set

    // Stock transfer history
    var stockTransfers by mutableStateOf<List<StockTransferRecord>>(emptyList())
        private set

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
    /**
     * Set by generateShareLink when publishing succeeds.
     */
    var latestShareLink by mutableStateOf<String?>(null)

    /**
     * Read once at creation, then replaced by refreshLicense, onLicenseUpdated and the poll's
     * sixth-tick refresh.
     */
    var licenseInfo: AppLicenseInfo by mutableStateOf(DesktopLicenseManager.getLicenseInfo())
    var showActivationDialog by mutableStateOf(false)

    /**
     * True only while syncCloud's pull runs. syncCloud returns early while it is true, and the
     * poll skips its pull.
     */
    var isSyncingCloud by mutableStateOf(false)
        private set

    /**
     * Placed after every property, because Kotlin runs initializers and init blocks in text order.
     * A state property declared below this block would be null when refreshAll or syncCloud read
     * it.
     */
    init {
        // Runs first, so currentUserAccount is known before the sync check below.
        checkSession()
        refreshLicense()
        // Only launches the loaders; the lists fill in once the scope's dispatcher runs them.
        refreshAll()

        currentUserAccount?.let { user ->
            syncCloud(user.username)
        }

        // Pulls cloud data every 5 seconds and refreshes the subscription every sixth cycle
        scope.launch {
            // Counts every pass, whether or not a pull happened.
            var tickCount = 0
            // Ends only when the scope is cancelled, and delay is where that cancellation takes
            // effect.
            while (true) {
                // The delay comes first, so the first poll pull starts about five seconds after
                // creation rather than racing the init syncCloud.
                delay(5000L)
                tickCount++

                currentUserAccount?.username?.let { username ->
                    if (username.isNotBlank() && !isSyncingCloud) {
                        // Holds the lock only for the pull, so no change can write locally between
                        // the pull's steps. refreshAll then runs after the lock is released.
                        val syncResult = syncLock.withLock { DesktopCloudSync.syncAllDataForUser(username) }
                        if (syncResult.success) {
                            // A failed pull leaves the state as it is; the next tick tries again.
                            refreshAll()
                        }
                    }
                }

                // Six ticks of five seconds each means ticks 6, 12, 18 and so on, roughly every
                // thirty seconds plus the time the pulls take.
                if (tickCount % 6 == 0) {
                    val freshLicenseResult = DesktopLicenseManager.refreshSubscriptionFromCloud()
                    // A failed refresh gives null here and keeps the current licenseInfo.
                    val freshLicense = freshLicenseResult.getOrNull()
                    if (freshLicense != null) {
                        licenseInfo = freshLicense
                    }
                }
            }
        }
    }

    /**
     * Tries four layouts in order and the first strict match wins. It returns that day stamped
     * with the current hour, minute and second. Text that fits no layout, blank text included,
     * gives the current time.
     */
    fun parseBillingDateToMillis(dateStr: String): Long {
        val cleanStr = dateStr.trim()
        // New formatter instances are built on each call, so no SimpleDateFormat is shared between
        // calls.
        val formats = listOf(
            java.text.SimpleDateFormat("dd-MM-yyyy", Locale.US),
            java.text.SimpleDateFormat("dd/MM/yyyy", Locale.US),
            java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US),
            java.text.SimpleDateFormat("dd.MM.yyyy", Locale.US)
        )

        for (fmt in formats) {
            // Strict parsing so that a date in another layout falls through to the next format
            fmt.isLenient = false
            try {
                val parsedDate = fmt.parse(cleanStr)
                if (parsedDate != null) {
                    val cal = Calendar.getInstance().apply {
                        time = parsedDate
                    }
                    // Keep the picked day but stamp it with the current time of day
                    val now = Calendar.getInstance()
                    // The milliseconds keep the parsed value, which is zero.
                    cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY))
                    cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE))
                    cal.set(Calendar.SECOND, now.get(Calendar.SECOND))
                    return cal.timeInMillis
                }
            } catch (e: Exception) { continue }
        }
        return System.currentTimeMillis()
    }

    // ─── Session, License & Cloud Sync ───

    fun checkSession() {
        // Reads the locally stored login. Null leaves the app in its signed-out state.
        currentUserAccount = DesktopFirebaseAuth.getLocalLoggedInUser()
    }

    fun refreshLicense() {
        licenseInfo = DesktopLicenseManager.getLicenseInfo()
    }

    /**
     * Called once activation succeeds. It stores the new info and closes the activation dialog.
     */
    fun onLicenseUpdated(newInfo: AppLicenseInfo) {
        licenseInfo = newInfo
        showActivationDialog = false
        statusMessage = "FendeDor Desktop activated successfully!"
    }

    /**
     * The greeting uses the shopkeeper name, or the username when that is blank, and a full sync
     * follows.
     */
    fun onLoginSuccess(user: UserAccount) {
        currentUserAccount = user
        statusMessage = "Welcome, ${user.shopkeeperName.ifBlank { user.username }}! Syncing cloud data..."
        // Run full synchronization
        syncCloud(user.username)
    }

    /**
     * The default username is taken at call time, so with nobody signed in it is blank and the
     * call returns.
     */
    fun syncCloud(username: String = currentUserAccount?.username ?: "") {
        if (username.isBlank() || isSyncingCloud) return
        scope.launch {
            // Set before waiting on the lock, so a second call while this one waits returns at
            // once.
            isSyncingCloud = true
            val res = syncLock.withLock { DesktopCloudSync.syncAllDataForUser(username) }
            isSyncingCloud = false
            if (res.success) {
                statusMessage = "Cloud Sync complete: ${res.customerCount} customers, ${res.productCount} items, ${res.invoiceCount} invoices loaded."
                // Runs after the lock is released; a failed pull shows the result's message
                // instead.
                refreshAll()
            } else {
                statusMessage = res.message
            }
        }
    }

    /**
     * Runs directly on the caller's thread, not under syncLock. The local login and shop data are
     * wiped before the state is reset, so refreshAll reloads from the emptied database.
     * logoutStaff's own message is overwritten by the next one, and onLoggedOut runs last.
     */
    fun logout(onLoggedOut: () -> Unit) {
        DesktopFirebaseAuth.logoutLocally()
        DesktopDatabase.clearAllShopData()
        currentUserAccount = null
        logoutStaff()
        cart.clear()
        refreshAll()
        statusMessage = "You have been logged out."
        onLoggedOut()
    }

    /**
     * The one place where a shop switch reloads everything. loadShops, createShop and deleteShop
     * all call it.
     */
    fun switchShop(shopId: Int) {
        activeShopId = shopId
        refreshAll()
        statusMessage = "Switched to Shop #$shopId"
    }

    /**
     * Each loader only launches its read, so this returns before any list is filled, and the reads
     * finish in any order.
     */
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

    /**
     * When the active id is missing from a non-empty list, it switches to the first shop. That
     * switch's refreshAll calls loadShops again, and the second pass finds the id and stops. An
     * empty list leaves activeShopId unchanged.
     */
    fun loadShops() {
        scope.launch {
            allShops = repository.getAllShops()
            if (allShops.isNotEmpty() && allShops.none { it.id == activeShopId }) {
                switchShop(allShops.first().id)
            }
        }
    }

    /**
     * Creates the shop, reloads the list and makes the new shop active.
     */
    fun createShop(profile: BusinessProfile) {
        launchChange {
            val created = repository.createShop(profile)
            showAddShopDialog = false
            statusMessage = "Shop '${created.name}' created!"
            loadShops()
            switchShop(created.id)
            // Push the new shop to the cloud
            val username = currentUserAccount?.username
            if (username != null) {
                // Once the cloud holds a shop, the sync drops local shops it lacks, so the shops so
                // far only local (the seeded first one) go up before the new one.
                allShops.forEach { DesktopCloudSync.pushBusinessProfile(it, username) }
                DesktopCloudSync.pushBusinessProfile(created, username)
            }
        }
    }

    /**
     * The active profile is reloaded only when the edited shop is the active one.
     */
    fun updateShop(profile: BusinessProfile) {
        launchChange {
            repository.updateBusinessProfile(profile)
            editingShop = null
            statusMessage = "Shop '${profile.name}' updated successfully!"
            loadShops()
            if (activeShopId == profile.id) {
                loadBusinessProfile()
            }
            // Push updated business profile to cloud sync
            currentUserAccount?.username?.let { username ->
                com.fendedor.desktop.data.sync.DesktopCloudSync.pushBusinessProfile(profile, username)
            }
        }
    }

    /**
     * The dialog target is cleared before the launch so the dialog closes at once. The "at least
     * one shop" check uses allShops as held when the block runs.
     */
    fun deleteShop(shopId: Int) {
        shopToDelete = null
        launchChange {
            if (allShops.size <= 1) {
                statusMessage = "Cannot delete store! At least one store must remain."
                return@launchChange
            }
            // The name is read before the delete, falling back to "#" plus the id when the shop is
            // not in the list.
            val deletingShopName = allShops.find { it.id == shopId }?.name ?: "#$shopId"
            val success = repository.deleteShop(shopId)
            if (success) {
                statusMessage = "Shop '$deletingShopName' deleted."
                // Delete from cloud sync
                currentUserAccount?.username?.let { username ->
                    com.fendedor.desktop.data.sync.DesktopCloudSync.deleteShop(shopId, username)
                }
                // For shops 1, 2 and 3 with 1 active, deleting 1 switches to 2. If no shop remains
                // in the list the fallback is 1. The switch's refreshAll reloads the shop list, so
                // only the other branch calls loadShops.
                if (activeShopId == shopId) {
                    val remainingShops = allShops.filter { it.id != shopId }
                    val fallbackId = remainingShops.firstOrNull()?.id ?: 1
                    switchShop(fallbackId)
                } else {
                    loadShops()
                }
            } else {
                statusMessage = "Failed to delete shop."
            }
        }
    }

    // ── Owner Capital Metrics ──
    fun loadCapitalRecords() {
        // Profit here is metrics.todaySales minus the sum of every loaded expense. Net capital is
        // the stored net capital plus that profit. For a stored net of 50000, today's sales of
        // 3000 and expenses of 1200, profit is 1800 and net capital is 51800.
        scope.launch {
            val records = repository.getCapitalRecords(activeShopId)
            capitalRecords = records

            val rawSummary = repository.getCapitalSummary(activeShopId)
            // Compute profit and net capital in real-time from live data states
            val calculatedProfit = metrics.todaySales - expenses.sumOf { it.amount }
            val calculatedNetCapital = rawSummary.netCapital + calculatedProfit

            capitalSummary = rawSummary.copy(
                netProfit = calculatedProfit,
                netCapital = calculatedNetCapital
            )
        }
    }

    /**
     * The record is credited to the shopkeeper name, or the username when that is blank, or
     * "Owner" when nobody is signed in.
     */
    fun addCapitalTransaction(amount: Double, type: String, paymentMode: String = "CASH", notes: String = "") {
        launchChange {
            val ownerName = currentUserAccount?.shopkeeperName?.ifBlank { currentUserAccount?.username } ?: "Owner"
            val newRecord = repository.addCapitalRecord(
                shopId = activeShopId,
                amount = amount,
                type = type,
                paymentMode = paymentMode,
                notes = notes,
                createdBy = ownerName
            )
            // Only "INVESTMENT" is worded as money in; any other type is worded as a drawing.
            val label = if (type == "INVESTMENT") "Capital Invested (+₹$amount)" else "Personal Drawing (-₹$amount)"
            statusMessage = "$label recorded successfully!"
            loadCapitalRecords()
            // Push capital record to cloud sync
            currentUserAccount?.username?.let { username ->
                com.fendedor.desktop.data.sync.DesktopCloudSync.pushCapital(newRecord, username)
            }
        }
    }

    /**
     * Nothing changes in the UI or the cloud when the repository reports failure. The cloud path
     * is built from activeShopId, the shop whose records are listed.
     */
    fun deleteCapitalRecord(id: Int) {
        launchChange {
            val success = repository.deleteCapitalRecord(id)
            if (success) {
                statusMessage = "Capital transaction removed."
                loadCapitalRecords()
                currentUserAccount?.username?.let { username ->
                    DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/capital/$id")
                }
            }
        }
    }
    // ── Data Interoperability (CSV Imports, Backup & Restore) ──

    fun importProductsFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        launchChange {
            com.fendedor.desktop.viewmodel.importProductsFromCsv(file, this@DesktopAppState, onDone)
        }
    }

    /**
     * Same pattern as the product import, for customers.
     */
    fun importCustomersFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        launchChange {
            com.fendedor.desktop.viewmodel.importCustomersFromCsv(file, this@DesktopAppState, onDone)
        }
    }

    /**
     * Same pattern as the product import, for expenses.
     */
    fun importExpensesFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        launchChange {
            com.fendedor.desktop.viewmodel.importExpensesFromCsv(file, this@DesktopAppState, onDone)
        }
    }

    /**
     * Delegates to the top-level backup function. It uses a plain launch rather than launchChange,
     * so it does not hold syncLock.
     */
    fun backupDatabase(targetFile: java.io.File) {
        scope.launch {
            com.fendedor.desktop.viewmodel.backupDatabase(targetFile, this@DesktopAppState)
        }
    }

    /**
     * The restore action returns whether it succeeded. The cloud is changed only after a
     * successful restore by a signed-in user.
     */
    fun restoreDatabase(sourceFile: java.io.File) {
        launchChange {
            val restored = RestoreDatabaseAction(sourceFile, this@DesktopAppState)()
            val username = currentUserAccount?.username
            // The poll pulls the cloud over local rows, so, while the lock holds it off, the cloud
            // is made to hold just the restored rows.
            if (restored && username != null) {
                // Cloud documents with no local row are deleted first, then every local row is
                // pushed. Both steps run inside the same locked block.
                DesktopCloudSync.deleteCloudDocsMissingLocally(username)
                DesktopCloudSync.pushAllLocalData(username)
            }
        }
    }

    // --- Loading functions ---
    fun loadMetrics() {
        scope.launch {
            metrics = repository.getDashboardMetrics(activeShopId)
        }
    }

    /**
     * The query defaults to the current search text. If the selected customer is no longer in the
     * new list, it stays selected with its old data.
     */
    fun loadCustomers(query: String = customerSearchQuery) {
        scope.launch {
            customers = repository.getCustomers(query, activeShopId)
            if (selectedCustomer == null && customers.isNotEmpty()) {
                selectCustomer(customers.first())
            } else {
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

    /**
     * The selection changes at once, but its entries load later, so the previous customer's
     * entries show briefly.
     */
    fun selectCustomer(customer: Customer) {
        selectedCustomer = customer
        scope.launch {
            customerTransactions = repository.getTransactionsForCustomer(customer.id)
        }
    }

    /**
     * After the customer row is pushed, every stored entry of the new customer is pushed too, the
     * opening-balance entry among them.
     */
    fun addCustomer(name: String, phone: String, address: String, gstin: String, openingBalance: Double) {
        launchChange {
            val newCustomer = repository.addCustomer(name, phone, address, gstin, openingBalance, activeShopId)
            showAddCustomerDialog = false
            statusMessage = "Customer '${newCustomer.name}' added successfully!"
            loadCustomers()
            loadMetrics()
            selectCustomer(newCustomer) // Auto select new customer

            // Trigger Cloud Sync if user logged in, with the opening balance entry
            currentUserAccount?.username?.let { uid ->
                DesktopCloudSync.pushCustomer(newCustomer, uid)
                repository.getTransactionsForCustomer(newCustomer.id).forEach { DesktopCloudSync.pushKhataTransaction(it, uid) }
            }
        }
    }

    /**
     * The customer is captured before launching, so the entry goes to the customer selected at the
     * click even if the selection changes. With no customer selected the call does nothing.
     */
    fun recordKhata(type: String, amount: Double, description: String) {
        val cust = selectedCustomer ?: return
        launchChange {
            repository.recordKhataTransaction(cust.id, type, amount, description, null, activeShopId)
            // "UDHAAR" closes the give dialog; any other type closes the receive dialog.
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
                // Only the first entry the repository returns is pushed, followed by the customer
                // row as it is now stored.
                txs.firstOrNull()?.let { DesktopCloudSync.pushKhataTransaction(it, uid) }
                repository.getCustomerById(cust.id)?.let { DesktopCloudSync.pushCustomer(it, uid) }
            }
        }
    }

    fun loadProducts(query: String = productSearchQuery, filter: String = productTypeFilter) {
        scope.launch {
            products = repository.getProducts(query, filter, activeShopId)
        }
    }

    /**
     * The item is moved into the active shop whatever shopId it arrived with. The method serves
     * both products and services, so it closes both dialogs.
     */
    fun addProductOrService(p: Product) {
        launchChange {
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

    /**
     * The cloud delete uses activeShopId as the product's shop.
     */
    fun deleteProduct(id: Int) {
        productToDelete = null
        launchChange {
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

    /**
     * The staff record is moved into the active shop before it is saved, and the saved copy is
     * what gets pushed.
     */
    fun addOrUpdateStaff(staff: StaffMember) {
        launchChange {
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

    /**
     * If the deleted member is the current operator, the app drops back to owner mode without
     * logoutStaff's message.
     */
    fun deleteStaff(id: Int) {
        launchChange {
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

    /**
     * Checks the active member's permissions through StaffAuthorities.
     */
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

    /**
     * Returns to owner mode and closes the staff dialog, leaving the cart and billing fields as
     * they are.
     */
    fun logoutStaff() {
        val name = activeStaffMember?.name ?: "Staff"
        activeStaffMember = null
        billingStaffName = ""
        statusMessage = "Switched to Owner / Admin account mode."
        showStaffLoginDialog = false
    }

    // --- BILLING VIEW STATE ---
    fun addItemToCart(product: Product) {
        val index = cart.indexOfFirst { it.product.id == product.id }
        if (index >= 0) {
            val existing = cart[index]
            cart[index] = existing.copy(quantity = existing.quantity + 1.0)
        } else {
            cart.add(CartItem(product, 1.0))
        }
    }

    /**
     * A product not in the cart is ignored. A delta of −1 on a line of 1.0 or 0.5 brings it to
     * zero or below, so the line is removed.
     */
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

    /**
     * Removes every line with that product id.
     */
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

    /**
     * Replaces each line with a copy by index, so the snapshot list reports every change.
     */
    fun applyGstToAllCartItems(newTaxPercentage: Double) {
        for (i in cart.indices) {
            val existing = cart[i]
            cart[i] = existing.copy(taxPercentage = newTaxPercentage)
        }
    }

    /**
     * Resets the discount and the reference invoice. The customer, payment mode, invoice type and
     * date stay as set.
     */
    fun clearCart() {
        cart.clear()
        billingDiscountValue = 0.0
        clearReferenceInvoice()
    }

    /**
     * The two sale-return types search bills and the purchase-return type searches purchases. Any
     * other type clears the suggestions and returns without searching.
     */
    fun searchReferenceInvoices(query: String) {
        val targetType = when (billingInvoiceType) {
            "SALE_RETURN" -> "BILL"
            "RETURN"      -> "BILL"
            "PURCHASE_RETURN" -> "PURCHASE"
            else          -> null   // No search for plain Sale/Purchase
        } ?: run { referenceSuggestions = emptyList(); return }

        // Asks for at most 8 matches in the active shop. The finally block clears the spinner even
        // when the search throws.
        scope.launch {
            isSearchingReference = true
            try {
                referenceSuggestions = repository.searchInvoices(query, targetType, 8, activeShopId)
            } finally {
                isSearchingReference = false
            }
        }
    }

    /**
     * Fetches the original invoice (from the selected suggestion / typed number)
     * and pre-populates the cart — customer and line items — so the
     * operator can immediately adjust quantities and submit the Credit Note / Debit Note.
     */
    fun autofillFromOriginalInvoice(billNumber: String) {
        // The checks run in order and the first failure sets referenceLookupError and stops: blank
        // text, no bill in this shop, wrong type, cancelled. Only a bill that passes every check
        // changes the form.
        scope.launch {
            referenceLookupError = null
            val trimmed = billNumber.trim()
            if (trimmed.isBlank()) {
                referenceLookupError = "Please enter an invoice number to autofill."
                return@launch
            }
            val originalInvoice = repository.getInvoiceByBillNumber(trimmed, activeShopId)
            if (originalInvoice == null) {
                referenceLookupError = "Invoice #$trimmed not found in this store."
                return@launch
            }
            // Validate invoice type matches the selected billing mode
            val expectedType = if (billingInvoiceType == "PURCHASE_RETURN") "PURCHASE" else "BILL"
            if (originalInvoice.type != expectedType) {
                referenceLookupError = if (expectedType == "BILL")
                    "Invoice #$trimmed is not a Sales Invoice (${originalInvoice.type}). Credit Notes require a Sales Invoice."
                else
                    "Bill #$trimmed is not a Purchase Bill (${originalInvoice.type}). Debit Notes require a Purchase Bill."
                return@launch
            }
            if (originalInvoice.status == "CANCELLED") {
                referenceLookupError = "Invoice #$trimmed is CANCELLED and cannot be used for return."
                return@launch
            }
            // Pre-fill reference and linked invoice object
            linkedOriginalInvoice = originalInvoice
            referenceInvoiceNumber = originalInvoice.billNumber
            referenceSuggestions = emptyList()  // Clear dropdown

            // Pre-fill customer / walk-in
            walkInCustomerName = originalInvoice.customerName
            walkInCustomerPhone = originalInvoice.customerPhone
            // If the customer id is not in the loaded list, find returns null and the bill becomes
            // a walk-in bill under the copied name and phone.
            if (originalInvoice.customerId > 0) {
                selectedBillingCustomer = customers.find { it.id == originalInvoice.customerId }
            }

            // Pre-fill cart from original line items
            val items = repository.getInvoiceItems(originalInvoice.id)
            // The existing cart is replaced, not merged.
            cart.clear()
            items.forEach { item ->
                val existingProduct = products.find { it.id == item.productId }
                cart.add(
                    CartItem(
                        product = existingProduct ?: Product(
                            id = item.productId,
                            shopId = activeShopId,
                            name = item.productName,
                            rate = item.rate,
                            taxPercentage = item.taxPercentage,
                            sku = item.sku,
                            hsnCode = item.hsnCode,
                            unit = item.unit,
                            type = item.itemType
                        ),
                        quantity = item.quantity,
                        customRate = item.rate,
                        taxPercentage = item.taxPercentage
                    )
                )
            }
            statusMessage = "Loaded ${items.size} items from original invoice #${originalInvoice.billNumber}."
        }
    }

    /** Clears the reference invoice field and related state without removing cart items. */
    fun clearReferenceInvoice() {
        linkedOriginalInvoice = null
        referenceInvoiceNumber = ""
        referenceLookupError = null
        referenceSuggestions = emptyList()
    }

    /**
     * Customer, cart, date and custom number are captured before launching, so edits made while
     * the save waits on the lock do not change this bill. Payment mode, type, discount and staff
     * are read when the block runs.
     */
    fun completeSaleAndPrint(onSuccess: (Invoice) -> Unit) {
        if (isSavingInvoice) return
        if (cart.isEmpty()) {
            statusMessage = "Cart is empty! Add items before billing."
            return
        }
        // A chosen customer wins over the walk-in fields, and a walk-in bill is saved with
        // customer id 0.
        val cust = selectedBillingCustomer
        val custId = cust?.id ?: 0
        val custName = cust?.name ?: walkInCustomerName.ifBlank { "Walk-in Customer" }
        val custPhone = cust?.phone ?: walkInCustomerPhone
        // Only a linked original invoice adds the "Ref:" note. A typed reference number alone adds
        // nothing.
        val explicitRef = linkedOriginalInvoice?.let { "Ref: ${it.billNumber}" } ?: ""

        val cartSnapshot = cart.toList()
        val invDateMillis = parseBillingDateToMillis(billingInvoiceDate)
        val customNumber = billingCustomInvoiceNumber.trim()

        launchChange {
            isSavingInvoice = true
            // If the save throws, the form is not reset, so the cart is still there to try again.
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
                    termsNotes = explicitRef,
                    shopId = activeShopId,
                    customBillNumber = customNumber,
                    customDate = invDateMillis
                )
                cart.clear()
                clearReferenceInvoice()
                billingDiscountValue = 0.0
                billingCustomInvoiceNumber = ""
                // The invoice date goes back to today for the next bill.
                billingInvoiceDate = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())

                statusMessage = "Invoice #${invoice.billNumber} saved successfully (₹${String.format(Locale.US, "%.2f", invoice.grandTotal)})!"
                loadRecentInvoices()
                loadMetrics()
                loadProducts() // Sync updates to stock quantity UI
                loadCustomers() // Recalculation of balance dues updates in khata UI
                // Refresh selected customer transactions to show new bill and increased balance due
                selectedCustomer?.let { sc ->
                    val updated = customers.find { it.id == sc.id }
                    if (updated != null) {
                        selectedCustomer = updated
                    }
                    customerTransactions = repository.getTransactionsForCustomer(sc.id)
                }

                // Background Cloud Sync (Invoice, Items, Transaction, Customer and Stock Quantities)
                val user = currentUserAccount?.username
                if (user != null) {
                    // A separate try block, so a cloud failure is only printed. The local bill
                    // stays saved and onSuccess still runs.
                    try {
                        val items = repository.getInvoiceItems(invoice.id)
                        DesktopCloudSync.pushInvoice(invoice, items, user)
                        
                        if (invoice.customerId > 0) {
                            val txs = repository.getTransactionsForCustomer(invoice.customerId)
                            // Only a stored entry is pushed; ledger rows with a negative id are
                            // skipped.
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
                        println("[CloudSync] Background invoice sync deferred: ${cloudEx.message}")
                    }
                }

                // Runs inside the outer try block, so an exception thrown by onSuccess is reported
                // as a bill-saving error.
                onSuccess(invoice)
            } catch (e: Throwable) {
                e.printStackTrace()
                statusMessage = "Error saving bill: ${e.localizedMessage ?: e.message}"
            } finally {
                // Always clears the saving flag, on success and on failure alike.
                isSavingInvoice = false
            }
        }
    }

    /**
     * Prints with the businessProfile held when this runs. The customer is looked up only for a
     * bill with a positive customer id.
     */
    fun printInvoice(invoice: Invoice) {
        scope.launch {
            try {
                val items = repository.getInvoiceItems(invoice.id)
                val customer = if (invoice.customerId > 0) repository.getCustomerById(invoice.customerId) else null
                DesktopInvoicePrinter.printOrPreviewInvoice(invoice, items, businessProfile, customer)
            } catch (e: Throwable) {
                e.printStackTrace()
                statusMessage = "Print error: ${e.localizedMessage ?: e.message}"
            }
        }
    }

    /**
     * printInvoice launches its own coroutine, so a failure there is reported as a print error,
     * not caught here.
     */
    fun printInvoiceById(invoiceId: Int) {
        scope.launch {
            try {
                val inv = repository.getInvoiceById(invoiceId)
                if (inv != null) {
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

    /**
     * Runs under syncLock. The result's success and failure branches each set the status message.
     */
    fun generateShareLink(
        invoice: Invoice,
        onLinkReady: (String) -> Unit = {}
    ) {
        launchChange {
            // The stored row carries the token of an earlier share, which the caller's copy may lack.
            val current = repository.getInvoiceById(invoice.id) ?: invoice
            val items = repository.getInvoiceItems(current.id)
            repository.generateAndPublishInvoiceShareLink(current, items)
                .onSuccess { url ->
                    latestShareLink = url
                    loadRecentInvoices()
                    // The bill goes up with its token, so the pull keeps it.
                    currentUserAccount?.username?.let { u -> repository.getInvoiceById(current.id)?.let { DesktopCloudSync.pushInvoice(it, items, u) } }
                    statusMessage = "Online invoice link generated!"
                    onLinkReady(url)
                }
                .onFailure { err ->
                    statusMessage = "Share Link Error: ${err.message}"
                }
        }
    }

    /**
     * Saves the cart first. The share link is then made for the saved bill; its launchChange waits
     * until the save's locked block ends.
     */
    fun generateShareLink() {
        if (cart.isEmpty()) return
        completeSaleAndPrint { savedInvoice ->
            generateShareLink(savedInvoice)
        }
    }

    fun loadExpenses() {
        scope.launch {
            expenses = repository.getExpenses(activeShopId)
        }
    }

    /**
     * The report is reloaded too, alongside the expense list and metrics.
     */
    fun addExpense(title: String, category: String, amount: Double, notes: String) {
        launchChange {
            val saved = repository.addExpense(title, category, amount, notes, activeShopId)
            showAddExpenseDialog = false
            statusMessage = "Expense '₹${amount} - ${title}' recorded!"
            loadExpenses()
            loadMetrics()
            loadReport()
            currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushExpense(saved, username)
            }
        }
    }

    /**
     * The 50 latest bills of the active shop.
     */
    fun loadRecentInvoices() {
        scope.launch {
            recentInvoices = repository.getRecentInvoices(50, activeShopId)
        }
    }

    /**
     * The 15 latest khata entries of the active shop.
     */
    fun loadRecentTransactions() {
        scope.launch {
            recentTransactions = repository.getRecentTransactions(15, activeShopId)
        }
    }

    // Load active shop profile
    fun loadBusinessProfile() {
        scope.launch {
            val profile = repository.getBusinessProfile(activeShopId)
            businessProfile = profile
        }
    }

    // Update business profile settings and sync to Cloud
    fun updateBusinessProfile(updated: BusinessProfile) {
        launchChange {
            repository.updateBusinessProfile(updated)
            businessProfile = updated
            allShops = allShops.map { if (it.id == updated.id) updated else it }
            val username = currentUserAccount?.username
            if (!username.isNullOrBlank()) {
                DesktopCloudSync.pushBusinessProfile(updated, username)
            }
            statusMessage = "Business profile & settings updated successfully!"
        }
    }

    /**
     * The selected customer is set to the passed object. The loadCustomers started just above
     * later replaces it with the stored copy.
     */
    fun updateCustomer(customer: Customer) {
        launchChange {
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

    /**
     * The entries are read before the delete, so their ids are known for the cloud deletes below.
     */
    fun deleteCustomer(id: Int) {
        customerToDelete = null
        launchChange {
            val entries = repository.getTransactionsForCustomer(id)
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
                entries.forEach { DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/transactions/${it.id}") }
                DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/customers/$id")
            }
        }
    }

    fun updateProduct(product: Product) {
        launchChange {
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

    /**
     * Both dialogs close before the launch. Any failure in the block is caught and shown as a
     * status message.
     */
    fun cancelInvoice(id: Int, reason: String = "") {
        invoiceToDelete = null
        showCancelInvoiceDialog = false
        launchChange {
            try {
                // The bill's khata entries, read before the cancel deletes them, so their cloud documents go too.
                val khataTxs = linkedKhataTransactions(id)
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
                    // Reloads the selected customer's entries directly, because the cancel can
                    // change that ledger.
                    if (selectedCustomer != null) {
                        customerTransactions = repository.getTransactionsForCustomer(selectedCustomer!!.id)
                    }

                    // Sync the voided invoice and its affected products to the cloud.
                    try {
                        val updatedInv = repository.getInvoiceById(id)
                        val username = currentUserAccount?.username
                        if (updatedInv != null && username != null) {
                            val items = repository.getInvoiceItems(id)
                            DesktopCloudSync.pushInvoice(updatedInv, items, username)
                            // Removes the bill's entries from the cloud and pushes the updated
                            // customer rows. Product rows follow for the non-service lines.
                            pushKhataReversal(khataTxs, username)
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

    fun deleteInvoice(invoice: Invoice) = deleteInvoice(invoice.id)

    /**
     * Lines and khata entries are read first, so the cloud deletes below work from the rows as
     * they were before the delete.
     */
    fun deleteInvoice(id: Int, restoreStock: Boolean = true) {
        invoiceToDelete = null
        launchChange {
            val items = repository.getInvoiceItems(id)
            val khataTxs = linkedKhataTransactions(id)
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
            // When nobody is signed in, the method stops here after the local delete and reloads.
            val username = currentUserAccount?.username ?: return@launchChange
            DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/invoices/$id")
            items.forEach { DesktopCloudSync.deleteCloudDoc("users/$username/shops/$activeShopId/invoiceItems/${it.id}") }
            pushKhataReversal(khataTxs, username)
            // Product rows are pushed only when stock was put back.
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

    /** A bill's stored khata entries (the ledger's rows for bills without one carry a negative id). */
    private suspend fun linkedKhataTransactions(invoiceId: Int): List<KhataTransaction> =
        repository.getInvoiceById(invoiceId)?.takeIf { it.customerId > 0 }
            ?.let { inv -> repository.getTransactionsForCustomer(inv.customerId).filter { it.invoiceId == invoiceId && it.id > 0 } }.orEmpty()

    /** After a cancel or delete: the bill's khata entries leave the cloud and its customer's reversed balance goes up. */
    private suspend fun pushKhataReversal(khataTxs: List<KhataTransaction>, username: String) {
        // Each path uses the entry's own shopId. With two entries of one customer, that customer
        // is pushed only once.
        khataTxs.forEach { DesktopCloudSync.deleteCloudDoc("users/$username/shops/${it.shopId}/transactions/${it.id}") }
        khataTxs.map { it.customerId }.distinct().forEach { id -> repository.getCustomerById(id)?.let { DesktopCloudSync.pushCustomer(it, username) } }
    }

    /**
     * Clears the dialog target and hands the delete to the top-level function of the same name,
     * under syncLock.
     */
    fun deleteExpense(id: Int) {
        expenseToDelete = null
        launchChange {
            com.fendedor.desktop.viewmodel.deleteExpense(id, this@DesktopAppState)
        }
    }

    fun loadGstPayments() {
        scope.launch { gstPayments = repository.getGstPayments(activeShopId) }
    }

    // Start and end timestamps for a report range; any range other than TODAY or BETWEEN
    // covers the current month up to now.
    private fun getDateRangeTimestamps(range: String): Pair<Long, Long> {
        val cal = java.util.Calendar.getInstance()
        val now = cal.timeInMillis

        return when (range) {
            "TODAY" -> {
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
                cal.set(java.util.Calendar.MINUTE, 0)
                cal.set(java.util.Calendar.SECOND, 0)
                cal.set(java.util.Calendar.MILLISECOND, 0)
                Pair(cal.timeInMillis, now)
            }
            "BETWEEN" -> {
                val startCal = java.util.Calendar.getInstance().apply {
                    timeInMillis = reportCustomStartDate
                    set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }
                val endCal = java.util.Calendar.getInstance().apply {
                    // Taking the earlier of the end date and now first means a future end date
                    // collapses to today.
                    timeInMillis = kotlin.math.min(reportCustomEndDate, now)
                    set(java.util.Calendar.HOUR_OF_DAY, 23)
                    set(java.util.Calendar.MINUTE, 59)
                    set(java.util.Calendar.SECOND, 59)
                    set(java.util.Calendar.MILLISECOND, 999)
                }
                Pair(startCal.timeInMillis, kotlin.math.min(endCal.timeInMillis, now))
            }
            else -> {
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
                cal.set(java.util.Calendar.MINUTE, 0)
                cal.set(java.util.Calendar.SECOND, 0)
                cal.set(java.util.Calendar.MILLISECOND, 0)
                Pair(cal.timeInMillis, now)
            }
        }
    }

    /**
     * Builds a payment for the active shop from the dialog's fields, saves it and reloads the
     * list.
     */
    fun recordGstPayment(amount: Double, period: String, refNo: String, notes: String) {
        scope.launch {
            val payment = GstPayment(
                shopId = activeShopId,
                amount = amount,
                period = period,
                referenceNo = refNo,
                notes = notes
            )
            repository.recordGstPayment(payment)
            showRecordGstPaymentDialog = false
            statusMessage = "GST payment of ₹$amount recorded successfully!"
            loadGstPayments()
        }
    }

    /**
     * Saves the payment with whatever shopId the caller set; it is not moved into the active shop.
     */
    fun recordGstPayment(payment: GstPayment) {
        scope.launch {
            repository.recordGstPayment(payment)
            showRecordGstPaymentDialog = false
            statusMessage = "GST payment of ₹${payment.amount} recorded successfully!"
            loadGstPayments()
        }
    }

    /**
     * Clears the dialog target first, then deletes the record and reloads the list.
     */
    fun deleteGstPayment(id: Int) {
        gstPaymentToDelete = null
        scope.launch {
            repository.deleteGstPayment(id)
            gstPaymentToDelete = null
            statusMessage = "GST payment record deleted."
            loadGstPayments()
        }
    }

    /**
     * The range is worked out from reportDateRange at the time the read runs.
     */
    fun loadReport() {
        scope.launch {
            val (start, end) = getDateRangeTimestamps(reportDateRange)
            val rows = repository.getReportRows(
                activeReportType,
                start,
                end,
                activeShopId
            )
            reportRows = rows
        }
    }

    /**
     * An end after now becomes now, and a start after the end becomes the end. A reversed pair
     * therefore collapses to a single point. The range switches to "BETWEEN" and the report
     * reloads.
     */
    fun setReportCustomDates(start: Long, end: Long) {
        val now = System.currentTimeMillis()
        val validEnd = if (end > now) now else end
        val validStart = if (start > validEnd) validEnd else start

        reportCustomStartDate = validStart
        reportCustomEndDate = validEnd
        reportDateRange = "BETWEEN"
        loadReport()
    }

    fun loadStockTransfers() {
        scope.launch {
            stockTransfers = repository.getStockTransfers()
        }
    }

    /**
     * Runs under syncLock. onResult reports the outcome on both paths; on failure no list is
     * reloaded and nothing is pushed.
     */
    fun transferStock(
        fromShopId: Int,
        fromShopName: String,
        toShopId: Int,
        toShopName: String,
        product: Product,
        quantity: Double,
        notes: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        launchChange {
            // "Admin" is used only when nobody is signed in; a blank shopkeeper name is passed
            // through as it is.
            val user = currentUserAccount?.shopkeeperName ?: "Admin"
            val success = repository.executeStockTransfer(
                fromShopId, fromShopName, toShopId, toShopName, product, quantity, notes, user
            )
            if (success) {
                statusMessage = "Transferred $quantity ${product.unit} of ${product.name} to $toShopName!"
                loadProducts()
                loadStockTransfers()
                loadMetrics()
                // The sync keeps what the cloud holds, so both shops' copies of the product go up.
                currentUserAccount?.username?.let { username ->
                    listOf(fromShopId, toShopId).forEach { id -> repository.getProducts(product.name, "PRODUCT", id).forEach { DesktopCloudSync.pushProduct(it, username) } }
                }
                onResult(true, "Transfer completed successfully!")
            } else {
                onResult(false, "Transfer failed! Please check that source stock has at least $quantity ${product.unit}.")
            }
        }
    }
}
