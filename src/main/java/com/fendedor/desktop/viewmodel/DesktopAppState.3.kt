package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.GstPayment
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.data.model.StockTransferRecord
import java.util.Calendar
import java.util.Locale

// Holds the observable UI state for expense, GST payment, billing, cart,
// reference lookup and report handling.
class DesktopAppState {

    var expenseToDelete by mutableStateOf<BusinessExpense?>(null)
    
    var gstPaymentToDelete by mutableStateOf<GstPayment?>(null)

    var showRecordGstPaymentDialog by mutableStateOf(false)

    var showGoToDialog by mutableStateOf(false)
    var showCaExportDialog by mutableStateOf(false)

    var selectedReportTab by mutableStateOf(0)

// --- BILLING FORM STATE ---
    val cart: SnapshotStateList<CartItem> = mutableStateListOf<CartItem>()

    var billingPaymentMode by mutableStateOf("CASH")
    var billingInvoiceType by mutableStateOf("REGULAR")
    var billingDiscountType by mutableStateOf("PERCENTAGE")
    var billingDiscountValue by mutableStateOf(0.0)

    var billingStaffName by mutableStateOf("")
    var walkInCustomerName by mutableStateOf("")
    var walkInCustomerPhone by mutableStateOf("")

    // --- CUSTOM INVOICE DATE STATE ---
    var billingInvoiceDate by mutableStateOf<String?>(null)
    var billingCustomInvoiceNumber by mutableStateOf("")

    fun parseBillingDateToMillis(dateStr: String): Long {
        val cleanStr = dateStr.trim()
        // New formatter instances are built on each call, so none is shared between calls.
        val formats = listOf(
            java.text.SimpleDateFormat("dd-MM-yyyy", Locale.US),
            java.text.SimpleDateFormat("dd/MM/yyyy", Locale.US),
            java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US),
            java.text.SimpleDateFormat("dd.MM.yyyy", Locale.US)
        )

        // Formats are tried in list order, and the first strict match wins.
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
                    // Milliseconds are not overwritten, so they stay at the parsed value of zero.
                    cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY))
                    cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE))
                    cal.set(Calendar.SECOND, now.get(Calendar.SECOND))
                    return cal.timeInMillis
                }
            } catch (e: Exception) { continue }
        }
        // Blank or unparseable input falls back to the current moment rather than failing.
        return System.currentTimeMillis()
    }

    var selectedBillingCustomer by mutableStateOf<Customer?>(null)

    // --- REFERENCE NUMBER LOOKUP ---
    var referenceInvoiceNumber by mutableStateOf("")
    var linkedOriginalInvoice by mutableStateOf<com.fendedor.desktop.data.model.Invoice?>(null)
    var referenceLookupError by mutableStateOf<String?>(null)
    var referenceSuggestions by mutableStateOf<List<com.fendedor.desktop.data.model.Invoice>>(emptyList())
    var isSearchingReference by mutableStateOf(false)

    val isGstEnabled: Boolean 
        get() = businessProfile.showGstColumn || businessProfile.showGstSplit

    val cartSubTotal: Double get() = cart.sumOf { it.subTotal }
    /**
     * PERCENTAGE reads the value as a percent of the pre-tax subtotal (10 means 10%). Any other
     * type takes it as a flat amount.
     */
    val cartDiscountAmount: Double get() = if (billingDiscountType == "PERCENTAGE") (cartSubTotal * (billingDiscountValue / 100.0)) else billingDiscountValue
    /**
     * With GST disabled, item tax amounts are ignored entirely, not just hidden.
     */
    val cartTotalTax: Double get() = if (isGstEnabled) cart.sumOf { it.taxAmount } else 0.0
    /**
     * Clamped at zero, so a discount above subtotal plus tax gives 0.0 instead of a negative bill.
     * Example: subtotal 200, 10% discount 20, tax 36 gives 216.
     */
    val cartGrandTotal: Double get() {
        return maxOf(0.0, cartSubTotal - cartDiscountAmount + cartTotalTax)
    }

    // --- REPORTS STUDIO REPORTS FILTARATION ---
    var activeReportType by mutableStateOf("GST")
    var reportDateRange by mutableStateOf("THIS_MONTH")
    var reportCustomStartDate by mutableStateOf(0L)
    var reportCustomEndDate by mutableStateOf(0L)
    
    var reportRows by mutableStateOf<List<ReportRow>>(emptyList())
        /**
         * Only code inside this class can replace the report rows.
         */
        private set

    // Stock transfer history
    var stockTransfers by mutableStateOf<List<StockTransferRecord>>(emptyList())
        private set

}
