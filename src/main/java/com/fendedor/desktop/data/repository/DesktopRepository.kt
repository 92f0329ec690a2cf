/*
 * Gives the desktop app one suspend API over the local shop database: customers and their ledger
 * entries, products and services, invoices, staff, shop profiles, expenses, GST payments, reports,
 * stock transfers and owner capital. Every public call switches to Dispatchers.IO. Most calls hand
 * straight to a matching ...Db function, often with their arguments in a different order than the
 * public signature. A few methods run their own JDBC work: bill numbering, listing and deleting
 * shops, and the receivables aging analysis, which builds on getCustomers and
 * getTransactionsForCustomer. Most methods that take a shop id default it to 1, so a caller that
 * leaves it out acts on shop 1.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.AgingBracket
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.CustomerAgingReportItem
import com.fendedor.desktop.data.model.CustomerAgingSummary
import com.fendedor.desktop.data.model.DashboardMetrics
import com.fendedor.desktop.data.model.GstPayment
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import com.fendedor.desktop.data.model.KhataTransaction
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.data.model.OwnerCapitalSummary
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.model.StockTransferRecord
import com.fendedor.desktop.data.sync.DesktopCloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.sql.ResultSet

/**
 * Has no fields. Each method that queries directly takes a connection from
 * DesktopDatabase.connection inside use, so that connection is closed when its block ends. Apart
 * from the database, the only shared state touched here is DesktopCloudSync.deletedExpenseIds.
 */
class DesktopRepository {

    // --- Customers / Khata Book Ledgers ---
    suspend fun getCustomers(query: String = "", shopId: Int = 1): List<Customer> = withContext(Dispatchers.IO) {
        getCustomersDb(query, shopId)
    }

    suspend fun getCustomerById(id: Int): Customer? = withContext(Dispatchers.IO) {
        getCustomerByIdDb(id)
    }

    suspend fun addCustomer(name: String, phone: String, address: String, gstin: String, openingBalance: Double, shopId: Int = 1): Customer = withContext(Dispatchers.IO) {
        // shopId moves from last place in this signature to first place in the delegated call, so
        // keep both orders in step when either changes.
        addCustomerDb(shopId, name, phone, address, gstin, openingBalance)
    }

    suspend fun updateCustomer(customer: Customer): Boolean = withContext(Dispatchers.IO) {
        updateCustomerDb(customer)
    }

    suspend fun deleteCustomer(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteCustomerDb(id)
    }

    suspend fun getTransactionsForCustomer(customerId: Int): List<KhataTransaction> = withContext(Dispatchers.IO) {
        getTransactionsForCustomerDb(customerId)
    }

    suspend fun recordKhataTransaction(customerId: Int, type: String, amount: Double, description: String, invoiceId: Int? = null, shopId: Int = 1): Boolean = withContext(Dispatchers.IO) {
        // The arguments are reordered here: type, amount and shopId come first, and customerId
        // moves to fourth place.
        recordKhataTransactionDb(type, amount, shopId, customerId, description, invoiceId)
    }

    // --- Product & Inventory Management ---
    suspend fun getProducts(query: String = "", typeFilter: String = "ALL", shopId: Int = 1): List<Product> = withContext(Dispatchers.IO) {
        getProductsDb(query, typeFilter, shopId)
    }

    /**
     * Maps the current row only, so the caller must have advanced the ResultSet first. A NULL text
     * column falls back to the default shown for it. A NULL numeric column reads as 0.0 under
     * JDBC. isActive is true only when the stored value is exactly 1.
     */
    internal fun ResultSet.mapProduct(): Product {
        return Product(
            id = getInt("id"),
            shopId = getInt("shopId"),
            name = getString("name") ?: "",
            rate = getDouble("rate"),
            purchasePrice = getDouble("purchasePrice"),
            taxPercentage = getDouble("taxPercentage"),
            sku = getString("sku") ?: "",
            hsnCode = getString("hsnCode") ?: "",
            currentStock = getDouble("currentStock"),
            unit = getString("unit") ?: "piece",
            type = getString("type") ?: "PRODUCT",
            sacCode = getString("sacCode") ?: "",
            category = getString("category") ?: "",
            hourlyRate = getDouble("hourlyRate"),
            dailyRate = getDouble("dailyRate"),
            estimatedTime = getDouble("estimatedTime"),
            durationUnit = getString("durationUnit") ?: "Hour",
            assignedStaff = getString("assignedStaff") ?: "",
            isActive = getInt("isActive") == 1
        )
    }

    suspend fun getProductById(id: Int): Product? = withContext(Dispatchers.IO) {
        getProductByIdDb(id)
    }

    suspend fun addProductOrService(product: Product): Product = withContext(Dispatchers.IO) {
        addProductOrServiceDb(product)
    }

    suspend fun updateProduct(product: Product): Boolean = withContext(Dispatchers.IO) {
        updateProductDb(product)
    }

    suspend fun deleteProduct(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteProductDb(id)
    }

    // --- Billing & Automated Invoicing Engine ---
    suspend fun generateNextBillNumber(shopId: Int = 1, type: String = "BILL"): String = withContext(Dispatchers.IO) {
        // Scans every bill number of the shop to choose a prefix-plus-counter number. For example,
        // with prefix "DL-" and stored bills "DL-1005", "dl-1010" and "DL-abc", the prefix match
        // ignores case, "abc" does not parse, the highest suffix is 1010, and the result is
        // "DL-1011".
        DesktopDatabase.connection.use { conn ->
            val profile = getBusinessProfile(shopId)
            // A blank invoice prefix in the profile falls back to "DL-". Return and purchase types
            // always use their own fixed prefixes, whatever the profile says.
            val defaultPrefix = profile.invoicePrefix.takeIf { it.isNotBlank() } ?: "DL-"
            val prefix = when (type) {
                "SALE_RETURN", "RETURN" -> "SR-"
                "PURCHASE" -> "PUR-"
                "PURCHASE_RETURN" -> "PR-"
                else -> defaultPrefix
            }
            val stmt = conn.prepareStatement("SELECT billNumber FROM Invoice WHERE shopId = ?")
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            
            val existingNumbers = mutableSetOf<String>()
            // Starting at 1000 means a shop with no matching bills gets suffix 1001. Suffixes at
            // or below 1000 never lower the counter.
            var maxSuffix = 1000
            
            while (rs.next()) {
                // A NULL or whitespace-only bill number is skipped entirely; it is neither
                // collected nor parsed.
                val num = rs.getString(1)?.trim() ?: ""
                if (num.isNotEmpty()) {
                    // Numbers are stored upper-cased so the collision check below is
                    // case-insensitive. Every bill is collected, including bills with other
                    // prefixes.
                    existingNumbers.add(num.uppercase())
                    if (num.startsWith(prefix, ignoreCase = true)) {
                        // The text after the prefix is trimmed before parsing, so "DL- 1005"
                        // counts as 1005. A suffix that is not an integer, such as "1005A", is
                        // ignored for the maximum.
                        val suffixStr = num.substring(prefix.length).trim()
                        val suffixVal = suffixStr.toIntOrNull()
                        if (suffixVal != null && suffixVal > maxSuffix) {
                            maxSuffix = suffixVal
                        }
                    }
                }
            }
            
            var candidateSeq = maxSuffix + 1
            var candidate = "$prefix$candidateSeq"
            // Keeps stepping the counter until the candidate matches no stored number, compared
            // upper-cased. The returned value is never a number already present for this shop at
            // the time of the scan.
            while (existingNumbers.contains(candidate.uppercase())) {
                candidateSeq++
                candidate = "$prefix$candidateSeq"
            }
            candidate
        }
    }

    suspend fun saveInvoice(
        customerId: Int,
        customerName: String,
        customerPhone: String,
        cartItems: List<CartItem>,
        paymentMode: String,
        invoiceType: String = "BILL",
        discountType: String = "FLAT",
        discountValue: Double = 0.0,
        staffName: String = "",
        termsNotes: String = "",
        shopId: Int = 1,
        customBillNumber: String = "",
        customDate: Long? = null
    ): Invoice = withContext(Dispatchers.IO) {
        // Builds a SaveInvoiceBlock bound to this repository and invokes it with the current
        // coroutine scope. The constructor order differs from this method's parameter order, so
        // match the two argument lists by name when editing.
        SaveInvoiceBlock(
            customBillNumber, this@DesktopRepository, shopId, invoiceType,
            cartItems, discountType, discountValue,
            customDate, paymentMode,
            customerId, customerName, customerPhone,
            staffName, termsNotes
        )(this)
    }

    suspend fun generateAndPublishInvoiceShareLink(invoice: Invoice, items: List<InvoiceItem>): Result<String> = withContext(Dispatchers.IO) {
        publishInvoiceShareLinkDb(invoice, items)
    }

    suspend fun getInvoiceItems(invoiceId: Int): List<InvoiceItem> = withContext(Dispatchers.IO) {
        getInvoiceItemsDb(invoiceId)
    }

    suspend fun getRecentInvoices(limit: Int = 10, shopId: Int = 1): List<Invoice> = withContext(Dispatchers.IO) {
        // shopId and limit swap places relative to this signature.
        getRecentInvoicesDb(shopId, limit)
    }

    suspend fun getInvoiceByBillNumber(billNumber: String, shopId: Int = 1): Invoice? = withContext(Dispatchers.IO) {
        getInvoiceByBillNumberDb(shopId, billNumber)
    }

    suspend fun searchInvoices(query: String, type: String? = null, limit: Int = 10, shopId: Int = 1): List<Invoice> = withContext(Dispatchers.IO) {
        // The argument order is query, type, shopId, limit, which differs from the public order.
        searchInvoicesDb(query, type, shopId, limit)
    }

    suspend fun getInvoiceById(id: Int): Invoice? = withContext(Dispatchers.IO) {
        getInvoiceByIdDb(id)
    }

    suspend fun cancelInvoice(invoiceId: Int, reason: String = ""): Boolean = withContext(Dispatchers.IO) {
        cancelInvoiceDb(invoiceId, reason)
    }

    suspend fun deleteInvoice(invoiceId: Int, restoreStock: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        deleteInvoiceDb(invoiceId, restoreStock)
    }

    suspend fun getRecentTransactions(limit: Int = 10, shopId: Int = 1): List<Pair<KhataTransaction, String>> = withContext(Dispatchers.IO) {
        getRecentTransactionsDb(shopId, limit)
    }

    suspend fun getKhataTransactionsBetween(startDate: Long, endDate: Long, shopId: Int = 1): List<Pair<KhataTransaction, String>> = withContext(Dispatchers.IO) {
        getKhataTransactionsBetweenDb(shopId, startDate, endDate)
    }

    // --- Staff Member Management ---
    suspend fun getStaffMembers(shopId: Int = 1): List<StaffMember> = withContext(Dispatchers.IO) {
        getStaffMembersDb(shopId)
    }

    suspend fun addOrUpdateStaff(staff: StaffMember): StaffMember = withContext(Dispatchers.IO) {
        addOrUpdateStaffDb(staff)
    }

    suspend fun deleteStaff(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteStaffDb(id)
    }

    // --- Business Settings & Multi-Shop Orchestration ---
    suspend fun getAllShops(): List<BusinessProfile> = withContext(Dispatchers.IO) {
        // Returns shops in ascending id order, one BusinessProfile per row. An empty table gives
        // an empty list.
        val list = mutableListOf<BusinessProfile>()
        DesktopDatabase.connection.use { conn ->
            conn.prepareStatement("SELECT * FROM BusinessProfile ORDER BY id ASC").use { stmt ->
                val rs = stmt.executeQuery()
                while (rs.next()) {
                    list.add(rs.mapBusinessProfile())
                }
            }
        }
        list
    }

    /**
     * Maps the current row. Every text column is read through getSafeString, which turns any read
     * failure, such as an absent column, into an empty string.
     */
    internal fun ResultSet.mapBusinessProfile(): BusinessProfile {
        fun getSafeString(col: String): String = try { getString(col) ?: "" } catch (_: Exception) { "" }
        // The fallback applies only when reading throws, for example when the column is missing. A
        // present column holding NULL reads as 0 and gives false, not the fallback.
        fun getSafeBool(col: String, fallback: Boolean = false): Boolean = try { getInt(col) == 1 } catch (_: Exception) { fallback }
        
        return BusinessProfile(
            id = getInt("id"),
            name = getSafeString("name"),
            address = getSafeString("address"),
            phone = getSafeString("phone"),
            email = getSafeString("email"),
            gstin = getSafeString("gstin"),
            upiId = getSafeString("upiId"),
            invoicePrefix = getSafeString("invoicePrefix").takeIf { it.isNotBlank() } ?: "DL-",
            invoiceTerms = getSafeString("invoiceTerms").takeIf { it.isNotBlank() } ?: "Thank you for doing business with us!",
            bankAccountNumber = getSafeString("bankAccountNumber"),
            bankIfsc = getSafeString("bankIfsc"),
            bankHolderName = getSafeString("bankHolderName"),
            logoUri = run {
                // The stored logo path wins only when it is non-blank and the file exists on this
                // machine.
                val dbLogo = getSafeString("logoUri")
                if (dbLogo.isNotBlank() && File(dbLogo).exists()) {
                    dbLogo
                } else {
                    // Otherwise the lookup goes under APPDATA, or under user.home when that
                    // variable is unset. It tries the shop's own file first, for shop 3
                    // "Fendedor/logos/store_logo_3.png", and then the shared "store_logo.png".
                    val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
                    val shopLogo = File(appData, "Fendedor/logos/store_logo_${getInt("id")}.png")
                    val defaultLogo = File(appData, "Fendedor/logos/store_logo.png")
                    when {
                        // An existing but zero-byte file is passed over, and when neither file
                        // qualifies the stored value is returned as it was, blank or not.
                        shopLogo.exists() && shopLogo.length() > 0 -> shopLogo.absolutePath
                        defaultLogo.exists() && defaultLogo.length() > 0 -> defaultLogo.absolutePath
                        else -> dbLogo
                    }
                }
            },
            signatureUri = getSafeString("signatureUri"),
            shopkeeperName = getSafeString("shopkeeperName"),
            printPageSize = getSafeString("printPageSize").takeIf { it.isNotBlank() } ?: "A4",
            invoiceTemplate = getSafeString("invoiceTemplate").takeIf { it.isNotBlank() } ?: "Professional",
            // Visibility booleans — read from DB with safe fallbacks
            showShopAddress = getSafeBool("showShopAddress", true),
            showShopPhone = getSafeBool("showShopPhone", true),
            showShopEmail = getSafeBool("showShopEmail", false),
            showShopGstin = getSafeBool("showShopGstin", true),
            showCustomerAddress = getSafeBool("showCustomerAddress", false),
            showCustomerPhone = getSafeBool("showCustomerPhone", true),
            showCustomerGstin = getSafeBool("showCustomerGstin", false),
            showItemHsn = getSafeBool("showItemHsn", false),
            showItemSku = getSafeBool("showItemSku", false),
            showGstColumn = getSafeBool("showGstColumn", false),
            showGstSplit = getSafeBool("showGstSplit", false),
            showItemDiscount = getSafeBool("showItemDiscount", false),
            showDiscountRow = getSafeBool("showDiscountRow", true),
            showTermsSection = getSafeBool("showTermsSection", true),
            showLogoOnInvoice = getSafeBool("showLogoOnInvoice", false),
            showBankDetailsOnInvoice = getSafeBool("showBankDetailsOnInvoice", false),
            showInvoiceDate = getSafeBool("showInvoiceDate", true),
            showInvoiceTime = getSafeBool("showInvoiceTime", false),
            showQrOnInvoice = getSafeBool("showQrOnInvoice", true),
            showProductPurchasePrice = getSafeBool("showProductPurchasePrice", true),
            showProductTax = getSafeBool("showProductTax", true),
            showProductHsn = getSafeBool("showProductHsn", true),
            showProductSku = getSafeBool("showProductSku", true),
            showProductCategory = getSafeBool("showProductCategory", true),
            showServiceSac = getSafeBool("showServiceSac", true),
            showServiceRates = getSafeBool("showServiceRates", true),
            showServiceStaff = getSafeBool("showServiceStaff", true),
            isAppLockEnabled = getSafeBool("isAppLockEnabled", false),
            colorTheme = getSafeString("colorTheme").takeIf { it.isNotBlank() } ?: "DEFAULT",
            fontStyle = getSafeString("fontStyle").takeIf { it.isNotBlank() } ?: "SANS_SERIF"
        )
    }

    suspend fun getBusinessProfile(shopId: Int = 1): BusinessProfile = withContext(Dispatchers.IO) {
        getBusinessProfileDb(shopId)
    }

    suspend fun createShop(profile: BusinessProfile): BusinessProfile = withContext(Dispatchers.IO) {
        createShopDb(profile)
    }

    suspend fun updateBusinessProfile(profile: BusinessProfile): Boolean = withContext(Dispatchers.IO) {
        updateBusinessProfileDb(profile)
    }

    suspend fun deleteShop(shopId: Int): Boolean = withContext(Dispatchers.IO) {
        // Counts shops through getAllShops, which opens its own connection before this method
        // opens one.
        val totalShops = getAllShops().size
        // Refuses to delete the last remaining shop. The refusal returns the same false as a
        // failed delete, so a caller cannot tell the two apart.
        if (totalShops <= 1) return@withContext false
        DesktopDatabase.connection.use { conn ->
            conn.autoCommit = false
            try {
                // The profile row is matched by its id. Every other table is matched by its shopId
                // column, and InvoiceItem rows are deleted before Invoice rows.
                val tablesToClean = listOf(
                    "DELETE FROM BusinessProfile WHERE id = ?",
                    "DELETE FROM Product WHERE shopId = ?",
                    "DELETE FROM Customer WHERE shopId = ?",
                    "DELETE FROM InvoiceItem WHERE shopId = ?",
                    "DELETE FROM Invoice WHERE shopId = ?",
                    "DELETE FROM KhataTransaction WHERE shopId = ?",
                    "DELETE FROM BusinessExpense WHERE shopId = ?",
                    "DELETE FROM StaffMember WHERE shopId = ?",
                    "DELETE FROM GstPayment WHERE shopId = ?",
                    "DELETE FROM OwnerCapital WHERE shopId = ?"
                )
                // All deletes run on one connection with auto-commit off, so the shop's rows
                // either all go in the single commit or none do.
                for (sql in tablesToClean) {
                    conn.prepareStatement(sql).use { stmt ->
                        stmt.setInt(1, shopId)
                        stmt.executeUpdate()
                    }
                }
                conn.commit()
                true
            } catch (e: Exception) {
                // Any exception during the deletes undoes the whole batch, leaving every table as
                // it was before the call.
                conn.rollback()
                false
            }
        }
    }

    // --- Business Expenses & Liabilities ---
    suspend fun getExpenses(shopId: Int = 1): List<BusinessExpense> = withContext(Dispatchers.IO) {
        getExpensesDb(shopId)
    }

    suspend fun addExpense(title: String, category: String, amount: Double, notes: String, shopId: Int = 1): BusinessExpense = withContext(Dispatchers.IO) {
        // An id that a new expense takes no longer counts as deleted, or the next pull would delete it.
        addExpenseDb(shopId, title, category, amount, notes).also { DesktopCloudSync.deletedExpenseIds.remove(it.id) }
    }

    /**
     * This only delegates; unlike addExpense, it does not touch DesktopCloudSync.deletedExpenseIds
     * here.
     */
    suspend fun deleteExpense(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteExpenseDb(id)
    }

    // --- GST Tax Compliance Ledger ---
    suspend fun getGstPayments(shopId: Int = 1): List<GstPayment> = withContext(Dispatchers.IO) {
        getGstPaymentsDb(shopId)
    }

    suspend fun recordGstPayment(payment: GstPayment): GstPayment = withContext(Dispatchers.IO) {
        recordGstPaymentDb(payment)
    }

    suspend fun deleteGstPayment(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteGstPaymentDb(id)
    }

    // --- Reports & Dashboard ---
    suspend fun getReportRows(reportType: String, startDate: Long, endDate: Long, shopId: Int = 1): List<ReportRow> = withContext(Dispatchers.IO) {
        getReportRowsDb(reportType, shopId, startDate, endDate)
    }

    suspend fun getDashboardMetrics(shopId: Int = 1): DashboardMetrics = withContext(Dispatchers.IO) {
        getDashboardMetricsDb(shopId)
    }

    // --- Inter-Shop Stock Transfers & Branch Coordination ---
    suspend fun executeStockTransfer(
        fromShopId: Int,
        fromShopName: String,
        toShopId: Int,
        toShopName: String,
        product: Product,
        quantity: Double,
        notes: String = "",
        transferBy: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        // The delegated order groups the two shop ids with the quantity first, then the product,
        // then the shop names, notes and user.
        executeStockTransferDb(
            fromShopId, toShopId, quantity, product, fromShopName, toShopName, notes, transferBy
        )
    }

    suspend fun getStockTransfers(): List<StockTransferRecord> = withContext(Dispatchers.IO) {
        getStockTransfersDb()
    }

    // --- Owner Capital Investments & Draws ---
    suspend fun addCapitalRecord(shopId: Int, amount: Double, type: String, paymentMode: String = "CASH", notes: String = "", createdBy: String = ""): OwnerCapitalRecord = withContext(Dispatchers.IO) {
        // shopId has no default here, nor on the other capital methods, so the caller must always
        // name the shop.
        addCapitalRecordDb(shopId, amount, type, paymentMode, notes, createdBy)
    }

    suspend fun getCapitalRecords(shopId: Int): List<OwnerCapitalRecord> = withContext(Dispatchers.IO) {
        getCapitalRecordsDb(shopId)
    }

    suspend fun deleteCapitalRecord(id: Int): Boolean = withContext(Dispatchers.IO) {
        deleteCapitalRecordDb(id)
    }

    suspend fun getCapitalSummary(shopId: Int): OwnerCapitalSummary = withContext(Dispatchers.IO) {
        getCapitalSummaryDb(shopId)
    }

    // --- Business Intelligence Reporting Engine ---
    
    suspend fun getInvoicesInRange(startDate: Long, endDate: Long, shopId: Int = 1): List<Invoice> = withContext(Dispatchers.IO) {
        // shopId comes first and the date bounds follow, unlike in the public signature.
        getInvoicesInRangeDb(shopId, startDate, endDate)
    }

    suspend fun getInvoiceItemsForInvoices(invoiceIds: List<Int>): Map<Int, List<InvoiceItem>> = withContext(Dispatchers.IO) {
        getInvoiceItemsForInvoicesDb(invoiceIds)
    }

    // --- Receivables (Udhaar) Aging & Customer Intelligence ---
    
    suspend fun getCustomerAgingAnalysis(shopId: Int = 1): Pair<List<CustomerAgingReportItem>, CustomerAgingSummary> = withContext(Dispatchers.IO) {
        // Get all customers with an outstanding balance above 0.01
        val allCustomers = getCustomers("", shopId)
        // The 0.01 threshold keeps rounding remnants and zero or credit balances out of the
        // report.
        val debtors = allCustomers.filter { it.khataBalance > 0.01 }
        
        val now = System.currentTimeMillis()
        
        val agingItems = debtors.map { customer ->
            // Calculate overdue days based on oldest outstanding UDHAAR that isn't covered by JAMA
            val txs = getTransactionsForCustomer(customer.id).sortedBy { it.date }
            val udhaarTxs = txs.filter { it.type == "UDHAAR" }
            val jamaTxs = txs.filter { it.type == "JAMA" }
            // The date of the latest JAMA entry; it is null when the customer has never paid.
            val lastPayment = jamaTxs.maxByOrNull { it.date }?.date
            
            // Sum of all JAMA payments
            val totalJama = jamaTxs.sumOf { it.amount }
            var runningJama = 0.0
            var oldestUnpaidUdhaarTimestamp = now
            var found = false
            
            // Apply FIFO logic: JAMA payments cover oldest UDHAAR transactions
            for (udhaar in udhaarTxs) {
                // Payments are matched greedily against debts in date order. For example, UDHAAR
                // of 100 on day 1 and 200 on day 5 against JAMA totalling 150: the first is
                // covered with a running total of 100, then 100 plus 200 exceeds 150, so day 5 is
                // the oldest unpaid date. The walk stops at the first debt it cannot fully cover.
                if (runningJama + udhaar.amount <= totalJama) {
                    runningJama += udhaar.amount
                } else {
                    oldestUnpaidUdhaarTimestamp = udhaar.date
                    found = true
                    break
                }
            }
            // Every UDHAAR is covered: fall back to the first one, or now if there is none
            if (!found) {
                // This case is reached when the positive balance is not explained by UDHAAR
                // entries. With no UDHAAR at all the date is now, which gives 0 days and the SAFE
                // bracket.
                oldestUnpaidUdhaarTimestamp = udhaarTxs.firstOrNull()?.date ?: now
            }
            
            val diffMillis = now - oldestUnpaidUdhaarTimestamp
            // Integer division truncates to whole days, so 45.9 days counts as 45. coerceAtLeast
            // keeps entries dated in the future from producing negative days.
            val daysOverdue = (diffMillis / (1000 * 60 * 60 * 24)).coerceAtLeast(0L)
            
            // The brackets are inclusive at their upper edge: 0–30 days SAFE, 31–60 MODERATE,
            // 61–90 HIGH_RISK, and 91 or more CRITICAL.
            val bracket = when {
                daysOverdue <= 30L -> AgingBracket.SAFE
                daysOverdue <= 60L -> AgingBracket.MODERATE
                daysOverdue <= 90L -> AgingBracket.HIGH_RISK
                else -> AgingBracket.CRITICAL
            }
            
            // totalDue is the stored khataBalance, not a sum rebuilt from the ledger.
            // pendingTransactionsCount counts every UDHAAR entry, including ones the FIFO walk
            // found covered.
            CustomerAgingReportItem(
                customer = customer,
                totalDue = customer.khataBalance,
                oldestPendingDate = oldestUnpaidUdhaarTimestamp,
                daysOverdue = daysOverdue,
                overdueBracket = bracket,
                lastPaymentDate = lastPayment,
                pendingTransactionsCount = udhaarTxs.size
            )
        }.sortedByDescending { it.totalDue }
        
        // Calculate summary totals
        val summary = CustomerAgingSummary(
            totalOverdueAmount = agingItems.sumOf { it.totalDue },
            totalDebtorsCount = agingItems.size,
            safeAmount = agingItems.filter { it.overdueBracket == AgingBracket.SAFE }.sumOf { it.totalDue },
            safeCount = agingItems.count { it.overdueBracket == AgingBracket.SAFE },
            moderateAmount = agingItems.filter { it.overdueBracket == AgingBracket.MODERATE }.sumOf { it.totalDue },
            moderateCount = agingItems.count { it.overdueBracket == AgingBracket.MODERATE },
            highRiskAmount = agingItems.filter { it.overdueBracket == AgingBracket.HIGH_RISK }.sumOf { it.totalDue },
            highRiskCount = agingItems.count { it.overdueBracket == AgingBracket.HIGH_RISK },
            criticalAmount = agingItems.filter { it.overdueBracket == AgingBracket.CRITICAL }.sumOf { it.totalDue },
            criticalCount = agingItems.count { it.overdueBracket == AgingBracket.CRITICAL }
        )
        
        // Items come sorted by amount due, highest first. In the summary, each debtor falls in
        // exactly one bracket, so the four counts add up to totalDebtorsCount and the four amounts
        // add up to totalOverdueAmount, up to floating-point rounding.
        Pair(agingItems, summary)
    }
}
