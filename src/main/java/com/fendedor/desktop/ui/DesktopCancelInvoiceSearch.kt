/*
 * Looks up an invoice by bill number within the active shop. It writes the result into three
 * Compose states: a searching flag, an error message and the selected invoice.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.viewmodel.DesktopAppState

import kotlinx.coroutines.CoroutineScope

internal class DesktopCancelInvoiceSearch(
    private val state: DesktopAppState,
    private val trimmed: String,
    private val isSearching: MutableState<Boolean>,
    private val searchError: MutableState<String?>,
    private val selectedInvoice: MutableState<Invoice?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        isSearching.value = true
        // Clears any earlier error before the lookup starts.
        searchError.value = null

        // Suspends on the repository call, so isSearching stays true until it returns.
        val inv = state.repository.getInvoiceByBillNumber(
            trimmed,
            state.activeShopId,
        )
        isSearching.value = false
        if (inv != null) {
            selectedInvoice.value = inv
        } else {
            searchError.value = "No invoice found with bill number '$trimmed'."
            // A miss also drops any earlier selection.
            selectedInvoice.value = null
        }
    }
}
