package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.viewmodel.DesktopAppState

/**
 * Prints the stored invoice when one matched the report row, otherwise builds one from the row.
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
        // No stored invoice for this row: build one from the report figures, splitting tax evenly.
        state.printInvoice(
            with(row) {
                Invoice(
                    billNumber = id,
                    customerName = party,
                    date          = date,
                    grandTotal    = amount,
                    subTotal      = amount - tax,
                    cgstAmount    = tax / 2,
                    sgstAmount    = tax / 2,
                    type          = type
                )
            }
        )
    }
}
