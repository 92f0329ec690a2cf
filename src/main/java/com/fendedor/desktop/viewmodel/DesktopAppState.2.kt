package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.DashboardMetrics
import com.fendedor.desktop.data.model.GstPayment
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.KhataTransaction
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.data.model.OwnerCapitalSummary
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.model.UserAccount
import kotlin.Pair

// Observable state properties for user accounts, shops, customers, products, staff,
// expenses, invoices, dashboard metrics, capital and the items pending edit or deletion,
// each backed by a compose MutableState.
class DesktopAppState {
    var currentUserAccount by mutableStateOf<UserAccount?>(null)
        private set

    var isSavingInvoice by mutableStateOf(false)
        private set

    var showCancelInvoiceDialog by mutableStateOf(false)
    var invoiceToCancelQuery by mutableStateOf("")

    /**
     * Starts at -1 rather than null because the type is a non-null Int, so checks for no active
     * shop must compare against -1.
     */
    var activeShopId by mutableStateOf<Int>(-1)
    var allShops by mutableStateOf<List<BusinessProfile>>(emptyList())
        private set
    /**
     * Lists are read-only and MutableState tracks only reassignment, so every update must assign a
     * new list for Compose to recompose. The private setters keep replacement inside this class.
     */
    var customers by mutableStateOf<List<Customer>>(emptyList())
        private set
    var selectedCustomer by mutableStateOf<Customer?>(null)
    var customerTransactions by mutableStateOf<List<KhataTransaction>>(emptyList())
        private set
    var customerSearchQuery by mutableStateOf("")
    var products by mutableStateOf<List<Product>>(emptyList())
        private set
    var productSearchQuery by mutableStateOf("")
    /**
     * Starts as the plain string "All", so any comparison with it must use this exact spelling.
     */
    var productTypeFilter by mutableStateOf("All")
    var staffList by mutableStateOf<List<StaffMember>>(emptyList())
        private set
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
     * Holds a profile named "My Store" instead of null, so readers never need a null check.
     */
    var businessProfile by mutableStateOf(BusinessProfile(name = "My Store"))
        private set

    var capitalRecords by mutableStateOf<List<OwnerCapitalRecord>>(emptyList())
        private set
    var capitalSummary by mutableStateOf(OwnerCapitalSummary())
        private set

    /**
     * Each slot holds at most one item, and assigning another replaces it.
     */
    var editingShop by mutableStateOf<BusinessProfile?>(null)
    var shopToDelete by mutableStateOf<BusinessProfile?>(null)
    var editingProduct by mutableStateOf<Product?>(null)
    var editingCustomer by mutableStateOf<Customer?>(null)
    var productToDelete by mutableStateOf<Product?>(null)
    var customerToDelete by mutableStateOf<Customer?>(null)
    var invoiceToDelete by mutableStateOf<Invoice?>(null)
    var expenseToDelete by mutableStateOf<BusinessExpense?>(null)

}
