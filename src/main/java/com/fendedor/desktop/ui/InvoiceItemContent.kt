/*
 * Builds one invoice row for a lazy search list from the entry at the given index, with a bill
 * title, a party summary and a badge coloured by status.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.util.Locale

// One invoice search result; clicking it closes the dialog and prints the invoice.
class InvoiceItemContent(private val items: List<Any?>, private val onDismiss: () -> Unit, private val state: DesktopAppState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry is not an Invoice.
        val inv = items[index] as Invoice
        val invoiceLine = "Bill #${inv.billNumber} (${inv.type})"
        // A blank customer name shows as Walk-in, and the total is fixed to two decimals in US
        // format, so 1234.5 shows as ₹1234.50.
        val partyLine = "Party: ${inv.customerName.ifBlank { "Walk-in" }} • Amount: ₹${String.format(Locale.US, "%.2f", inv.grandTotal)} • Mode: ${inv.paymentMode}"
        // Only the exact string PAID is green; any other status, including lowercase paid, is
        // amber.
        val billStatusColor = if (inv.status == "PAID") Color(0xFF10B981) else Color(0xFFF59E0B)
        SearchResultRow(
            title = invoiceLine,
            subtitle = partyLine,
            badge = inv.status,
            badgeColor = billStatusColor,
            icon = Icons.AutoMirrored.Filled.ReceiptLong,
            iconColor = FendeDorRed,
            onClick = {
                onDismiss()
                state.printInvoice(inv)
            }
        )
    }
}
