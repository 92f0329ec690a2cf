/*
 * Click handler that stores the given invoice in the state's invoiceToDelete field; it deletes
 * nothing itself.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.viewmodel.DesktopAppState

internal class DeleteInvoiceAction(
    private val state: DesktopAppState,
    private val matchedInvoice: Invoice
) : Function0<Unit> {
    override fun invoke() { state.invoiceToDelete = matchedInvoice }
}
