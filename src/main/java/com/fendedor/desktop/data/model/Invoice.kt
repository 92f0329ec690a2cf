package com.fendedor.desktop.data.model

/**
 * Represents an invoice/bill header record.
 *
 * Contains the financial totals (before/after tax and discount), payment status,
 * customer reference and shareable link settings.
 */
data class Invoice(
    /** Invoice id. */
    val id: Int = 0,

    /** The shop this invoice belongs to. */
    val shopId: Int = 1,

    /** Human-readable bill number. */
    val billNumber: String,

    /** Id of the billed customer. */
    val customerId: Int = 0,

    /** Customer full name. */
    val customerName: String,

    /** Customer phone number. */
    val customerPhone: String = "",

    /** Epoch millis when the invoice was created. */
    val date: Long = System.currentTimeMillis(),

    // ── Financial breakdown ──
    /** Gross total before any discount or tax. */
    val subTotal: Double = 0.0,

    /** Discount type, e.g. "FLAT". */
    val discountType: String = "FLAT",

    /** The raw discount input value. */
    val discountValue: Double = 0.0,

    /** Computed discount amount. */
    val discountAmount: Double = 0.0,

    /** Tax percentage applied. */
    val taxPercentage: Double = 0.0,

    /** Total tax amount. */
    val taxAmount: Double = 0.0,

    /** Central GST portion of the tax. */
    val cgstAmount: Double = 0.0,

    /** State GST portion of the tax. */
    val sgstAmount: Double = 0.0,

    /** Final payable amount. */
    val grandTotal: Double = 0.0,

    /** Amount the customer has paid so far. */
    val amountPaid: Double = 0.0,

    /** Outstanding balance. */
    val balanceDue: Double = 0.0,

    /** Payment method, e.g. "CASH". */
    val paymentMode: String = "CASH",

    /** Bill status, e.g. "PAID". */
    val status: String = "PAID",

    /** Document type, e.g. "BILL". */
    val type: String = "BILL",
    /** Name of the staff member who created this invoice. */
    val staffName: String = "",
    val shareToken: String = "",
    val isShareActive: Boolean = false,
    val termsNotes: String = ""
)
