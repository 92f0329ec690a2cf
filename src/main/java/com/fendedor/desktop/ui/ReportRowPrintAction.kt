package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.viewmodel.DesktopAppState
import kotlinx.coroutines.launch

/**
 * Prints the stored invoice when one matched the report row, otherwise the stored bill looked up by its number.
 */
internal class ReportRowPrintAction(
    private val matchedInvoice: Invoice?,
    private val state: DesktopAppState,
    private val row: ReportRow
) : Function0<Unit> {
    override fun invoke() {
        if (matchedInvoice != null) {
            state.printInvoice(matchedInvoice)
            return
        }
        // Not among the recent invoices: print the stored bill with this number in the active shop.
        state.scope.launch { state.repository.getInvoiceByBillNumber(row.id, state.activeShopId)?.let { state.printInvoice(it) } }
    }
}
