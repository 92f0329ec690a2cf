/*
 * Click handler that selects the given invoice and copies its bill number into the search query,
 * so the field shows the chosen bill.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.model.Invoice

internal class DesktopCancelInvoiceSelect(
    private val inv: Invoice,
    private val selectedInvoice: MutableState<Invoice?>,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedInvoice.value = inv
        searchQuery.value = inv.billNumber
    }
}
