package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.CapitalRecord
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.DashboardMetrics
import com.fendedor.desktop.data.model.ExpenseRecord
import com.fendedor.desktop.data.model.GSTPaymentRecord
import com.fendedor.desktop.data.model.InvoiceRecord
import com.fendedor.desktop.data.model.OwnerCapitalSummary
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.data.model.Shop
import com.fendedor.desktop.data.model.StockTransfer
import com.fendedor.desktop.data.model.Transaction
import com.fendedor.desktop.data.model.UserAccount
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DesktopAppState(val repository: DesktopRepository, coroutineScope: CoroutineScope) {

    /**
     * Any uncaught exception in a coroutine launched on scope shows its message as statusMessage.
     * A thrown exception still ends that coroutine, so the polling loop stops after its first
     * failure.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        statusMessage = throwable.message
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings. Dispatchers.Main keeps
     * the Compose state writes on the UI thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)

    var currentUserAccount by mutableStateOf<UserAccount?>(null)
    var isSavingInvoice by mutableStateOf(false)
    var showCancelInvoiceDialog by mutableStateOf(false)
    var invoiceToCancelQuery by mutableStateOf("")
    var activeShopId by mutableStateOf(1)
    var allShops by mutableStateOf<List<Shop>>(emptyList())
    var customers by mutableStateOf<List<Customer>>(emptyList())
    var selectedCustomer by mutableStateOf<Customer?>(null)
    var customerTransactions by mutableStateOf<List<Transaction>>(emptyList())
    var customerSearchQuery by mutableStateOf("")
    var products by mutableStateOf<List<Product>>(emptyList())
    var productSearchQuery by mutableStateOf("")
    var productTypeFilter by mutableStateOf("ALL")
    var staffList by mutableStateOf<List<Customer>>(emptyList())
    var activeStaffMember by mutableStateOf<Customer?>(null)
    var showStaffLoginDialog by mutableStateOf(false)
    var expenses by mutableStateOf<List<ExpenseRecord>>(emptyList())
    var gstPayments by mutableStateOf<List<GSTPaymentRecord>>(emptyList())
    var recentInvoices by mutableStateOf<List<InvoiceRecord>>(emptyList())
    var recentTransactions by mutableStateOf<List<Transaction>>(emptyList())
    var metrics by mutableStateOf(DashboardMetrics())
    var businessProfile by mutableStateOf(BusinessProfile())

    var capitalRecords by mutableStateOf<List<CapitalRecord>>(emptyList())
    var capitalSummary by mutableStateOf(OwnerCapitalSummary())

    var editingShop by mutableStateOf<Shop?>(null)
    var shopToDelete by mutableStateOf<Shop?>(null)
    var editingProduct by mutableStateOf<Product?>(null)
    var editingCustomer by mutableStateOf<Customer?>(null)
    var productToDelete by mutableStateOf<Product?>(null)
    var customerToDelete by mutableStateOf<Customer?>(null)
    var invoiceToDelete by mutableStateOf<InvoiceRecord?>(null)
    var expenseToDelete by mutableStateOf<ExpenseRecord?>(null)
    var gstPaymentToDelete by mutableStateOf<GSTPaymentRecord?>(null)

    var showRecordGstPaymentDialog by mutableStateOf(false)
    var showGoToDialog by mutableStateOf(false)
    var showCaExportDialog by mutableStateOf(false)
    var selectedReportTab by mutableStateOf(0)

    /**
     * A snapshot list is needed because adding or removing items in place triggers recomposition,
     * which a plain list held in mutableStateOf would not do.
     */
    val cart: SnapshotStateList<CartItem> = mutableStateListOf()
    var selectedBillingCustomer by mutableStateOf<Customer?>(null)
    var billingPaymentMode by mutableStateOf("CASH")
    var billingInvoiceType by mutableStateOf("BILL")
    var billingDiscountType by mutableStateOf("FLAT")
    var billingDiscountValue by mutableStateOf(0.0)
    var billingStaffName by mutableStateOf("")
    var walkInCustomerName by mutableStateOf("Walk-in Cash Customer")
    var walkInCustomerPhone by mutableStateOf("")
    /**
     * The date is formatted once, when the state is created, so it stays fixed until reassigned.
     * Locale.US keeps the digits ASCII in the dd-MM-yyyy text.
     */
    var billingInvoiceDate by mutableStateOf(SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date()))
    var billingCustomInvoiceNumber by mutableStateOf("")
    var referenceInvoiceNumber by mutableStateOf("")
    var linkedOriginalInvoice by mutableStateOf<InvoiceRecord?>(null)
    var referenceLookupError by mutableStateOf<String?>(null)
    var referenceSuggestions by mutableStateOf<List<InvoiceRecord>>(emptyList())
    var isSearchingReference by mutableStateOf(false)

    var activeReportType by mutableStateOf("SALES")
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
     * This is taken once at construction and is not advanced as time passes.
     */
    var reportCustomEndDate by mutableStateOf(System.currentTimeMillis())
    var reportRows by mutableStateOf<List<ReportRow>>(emptyList())
    var stockTransfers by mutableStateOf<List<StockTransfer>>(emptyList())

    var showAddCustomerDialog by mutableStateOf(false)
    var showGiveUdhaarDialog by mutableStateOf(false)
    var showReceiveJamaDialog by mutableStateOf(false)
    var showAddProductDialog by mutableStateOf(false)
    var showAddServiceDialog by mutableStateOf(false)
    var showAddStaffDialog by mutableStateOf(false)
    var showAddShopDialog by mutableStateOf(false)
    var showAddExpenseDialog by mutableStateOf(false)
    var statusMessage by mutableStateOf<String?>(null)
    var latestShareLink by mutableStateOf<String?>(null)
    /**
     * Starts from the locally stored license and is replaced by each successful refresh.
     */
    var licenseInfo: AppLicenseInfo by mutableStateOf(DesktopLicenseManager.getLicenseInfo())
    var showActivationDialog by mutableStateOf(false)

    var isSyncingCloud by mutableStateOf(false)
        /**
         * Only this class may change it. The polling loop reads it to avoid starting a second
         * sync.
         */
        private set

    init {
        checkSession()
        refreshLicense()
        refreshAll()

        // The first sync runs only if currentUserAccount is already set once checkSession,
        // refreshLicense and refreshAll have returned.
        currentUserAccount?.let { user ->
            syncCloud(user.username)
        }

        // Pulls cloud data every 5 seconds and refreshes the subscription every sixth cycle
        scope.launch {
            var tickCount = 0
            // This loop never exits and ends only when scope is cancelled. The first poll comes 5
            // s after construction, not at once.
            while (true) {
                delay(5000L)
                tickCount++

                currentUserAccount?.username?.let { username ->
                    if (username.isNotBlank() && !isSyncingCloud) {
                        val syncResult = DesktopCloudSync.syncAllDataForUser(username)
                        // A failed sync leaves all current lists as they were.
                        if (syncResult.success) {
                            refreshAll()
                        }
                    }
                }

                // Six ticks of 5 s each mean the subscription is checked every 30 s, first at 30
                // s.
                if (tickCount % 6 == 0) {
                    val freshLicenseResult = DesktopLicenseManager.refreshSubscriptionFromCloud()
                    val freshLicense = freshLicenseResult.getOrNull()
                    // A failed refresh keeps the last known licenseInfo.
                    if (freshLicense != null) {
                        licenseInfo = freshLicense
                    }
                }
            }
        }
    }
}
