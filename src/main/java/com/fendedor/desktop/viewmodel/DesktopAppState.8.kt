package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// This file is an excerpt of the DesktopAppState class. It covers searching for reference invoices,
// autofilling the billing form from an original invoice, and clearing the current reference.
// Members used here but declared elsewhere in the class:
//   val activeShopId: Int
//   val customers: List<Customer>
//   val products: List<Product>
//   val cart: SnapshotStateList<CartItem>
//   var selectedBillingCustomer: Customer?
//   val billingInvoiceType: String
//   var walkInCustomerName: String
//   var walkInCustomerPhone: String
//   var referenceInvoiceNumber: String
//   var linkedOriginalInvoice: Invoice?
//   var referenceLookupError: String?
//   var referenceSuggestions: List<Invoice>
//   var searchingReference: Boolean
//   var statusMessage: String?
class DesktopAppState(val repository: DesktopRepository) {

    private val scope = CoroutineScope(Dispatchers.Default)

    fun searchReferenceInvoices(query: String) {
        // Maps the billing mode to the invoice type a return can reference. Both return spellings
        // search sales bills. Plain sale or purchase modes clear the suggestions and skip the
        // search.
        val targetType = when (billingInvoiceType) {
            "SALE_RETURN" -> "BILL"
            "RETURN"      -> "BILL"
            "PURCHASE_RETURN" -> "PURCHASE"
            else          -> null   // No search for plain Sale/Purchase
        } ?: run { referenceSuggestions = emptyList(); return }

        scope.launch {
            searchingReference = true
            try {
                // Results are capped at 8 and limited to the active shop.
                referenceSuggestions = repository.searchInvoices(query, targetType, 8, activeShopId)
            } finally {
                // This runs in finally so the spinner flag is reset even when the search throws.
                searchingReference = false
            }
        }
    }

    /**
     * Fetches the original invoice (from the selected suggestion / typed number)
     * and pre-populates the cart — customer and line items — so the
     * operator can immediately adjust quantities and submit the Credit Note / Debit Note.
     */
    fun autofillFromOriginalInvoice(billNumber: String) {
        scope.launch {
            // The previous error is cleared first so an old message does not remain after a new
            // attempt.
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
            // Every mode except PURCHASE_RETURN expects a BILL, so this check also runs outside
            // return modes.
            if (originalInvoice.type != expectedType) {
                referenceLookupError = if (expectedType == "BILL")
                    "Invoice #$trimmed is not a Sales Invoice (${originalInvoice.type}). Credit Notes require a Sales Invoice."
                else
                    "Bill #$trimmed is not a Purchase Bill (${originalInvoice.type}). Debit Notes require a Purchase Bill."
                return@launch
            }
            // The status is checked only after the type matches, so a wrong-type cancelled invoice
            // reports the type error.
            if (originalInvoice.status == "CANCELLED") {
                referenceLookupError = "Invoice #$trimmed is CANCELLED and cannot be used for return."
                return@launch
            }
            // Pre-fill reference and linked invoice object
            linkedOriginalInvoice = originalInvoice
            // This takes the stored bill number, not the trimmed input.
            referenceInvoiceNumber = originalInvoice.billNumber
            referenceSuggestions = emptyList()  // Clear dropdown

            // Pre-fill customer / walk-in
            walkInCustomerName = originalInvoice.customerName
            walkInCustomerPhone = originalInvoice.customerPhone
            if (originalInvoice.customerId > 0) {
                // If no loaded customer has this id, the selection becomes null. Ids of 0 or below
                // leave the current selection as it is.
                selectedBillingCustomer = customers.find { it.id == originalInvoice.customerId }
            }

            // Pre-fill cart from original line items
            val items = repository.getInvoiceItems(originalInvoice.id)
            // The cart is replaced, not merged, so earlier items are lost.
            cart.clear()
            items.forEach { item ->
                val existingProduct = products.find { it.id == item.productId }
                cart.add(
                    CartItem(
                        product = existingProduct ?: Product(
                            id = item.productId,
                            shopId = activeShopId,
                            name = item.productName,
                            purchasePrice = item.rate,
                            gst = item.taxPercentage,
                            sku = item.sku,
                            hsnCode = item.hsnCode,
                            unit = item.unit,
                            itemType = item.itemType
                        ),
                        quantity = item.quantity,
                        price = item.rate,
                        gstPercent = item.taxPercentage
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

}
