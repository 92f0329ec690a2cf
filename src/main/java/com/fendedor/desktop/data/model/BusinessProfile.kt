/*
 * Holds a shop's business settings as one immutable value: contact and tax details, invoice
 * numbering and terms, bank details, logo and signature references, print and template choices,
 * on/off flags for what invoices and item forms display, plus app lock, theme, font and activation
 * code.
 */
package com.fendedor.desktop.data.model

/**
 * Every property has a default, so BusinessProfile() already yields a complete profile with id 1.
 * Being a data class, a single setting changes through copy, e.g. profile.copy(showQrOnInvoice =
 * false), keeping all other fields. Page size, template, theme and font are plain strings that
 * this class does not check.
 */
data class BusinessProfile(
    val id: Int = 1,
    val name: String = "Sunrise Mart",
    val address: String = "",
    val phone: String = "",
    val email: String = "",
    val gstin: String = "",
    val upiId: String = "",
    val invoicePrefix: String = "DL-",
    val invoiceTerms: String = "Thank you for doing business with us!",
    val bankAccountNumber: String = "",
    val bankIfsc: String = "",
    val bankHolderName: String = "",
    val logoUri: String = "",
    val signatureUri: String = "",
    val shopkeeperName: String = "",
    val printPageSize: String = "A4",
    val invoiceTemplate: String = "Professional",
    
    // --- DISPLAY TOGGLES ---
    val showShopAddress: Boolean = true,
    val showShopPhone: Boolean = true,
    val showShopEmail: Boolean = false,
    val showShopGstin: Boolean = true,
    val showCustomerAddress: Boolean = false,
    val showCustomerPhone: Boolean = true,
    val showCustomerGstin: Boolean = false,
    val showItemHsn: Boolean = false,
    val showItemSku: Boolean = false,
    val showGstColumn: Boolean = false,
    val showGstSplit: Boolean = false,
    val showItemDiscount: Boolean = false,
    val showDiscountRow: Boolean = true,
    val showTermsSection: Boolean = true,
    val showLogoOnInvoice: Boolean = false,
    val showBankDetailsOnInvoice: Boolean = false,
    val showInvoiceDate: Boolean = true,
    val showInvoiceTime: Boolean = false,
    val showQrOnInvoice: Boolean = true,

    val showProductPurchasePrice: Boolean = true,
    val showProductTax: Boolean = true,
    val showProductHsn: Boolean = true,
    val showProductSku: Boolean = true,
    val showProductCategory: Boolean = true,

    val showServiceSac: Boolean = true,
    val showServiceRates: Boolean = true,
    val showServiceStaff: Boolean = true,
    val isAppLockEnabled: Boolean = false,
    val colorTheme: String = "DEFAULT",
    val fontStyle: String = "SANS_SERIF",
    val activationCode: String = ""
)
