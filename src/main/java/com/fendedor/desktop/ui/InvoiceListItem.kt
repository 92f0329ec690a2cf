/*
 * Renders one invoice as a single row of a lazy invoice list, picking the invoice by position from
 * a list fixed at construction. The row shows bill number, type badge, customer, total, status
 * badge and action buttons, with colours chosen from the invoice's type and status strings. The
 * action buttons only hand work to callback objects or write flags on the shared DesktopAppState;
 * the row keeps no state of its own. A divider is drawn under each row.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeAccentLight
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.util.Locale

/**
 * Holds the invoice list and app state so that invoke can be called per index by the list that
 * owns it.
 */
class InvoiceListItem(
    private val items: List<Invoice>,
    private val state: DesktopAppState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val invoice = items[index]
        // Only the exact string "CANCELLED" counts, so a cancelled row greys its bill number,
        // customer and total, and hides the Cancel button.
        val isCancelled = invoice.status == "CANCELLED"
        // Column weights add up to 1.02, and each column gets its weight's share of the row, so
        // the customer column takes 0.24/1.02, about 23.5%. The total is formatted with Locale.US,
        // so 1234.5 shows as "₹ 1234.50" with a dot whatever the default locale is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Col 1: Bill No
            Text(
                invoice.billNumber,
                color = if (isCancelled) ThemeTextMuted else ThemeText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(0.18f),
            )

            // Col 2: Type badge
            val (typeBg, typeFg) = when (invoice.type) {
                "SALE_RETURN", "RETURN" -> Color(0xFFFFEDD5) to Color(0xFF9A3412)
                "PURCHASE" -> Color(0xFFDBEAFE) to Color(0xFF1E40AF)
                "PURCHASE_RETURN" -> Color(0xFFF3E8FF) to Color(0xFF6B21A8)
                else -> ThemeAccentLight to FendeDorRed
            }
            // The badge colours come from the type: SALE_RETURN and RETURN are orange, PURCHASE is
            // blue and PURCHASE_RETURN is purple. Any other value, such as SALE, falls back to the
            // theme accent and red.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = typeBg,
                modifier = Modifier.weight(0.14f).padding(end = 6.dp),
            ) {
                // The raw type string is shown as it is, cut to a single line.
                Text(invoice.type, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = typeFg, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }

            // Col 3: Customer
            Text(
                invoice.customerName.ifBlank { "Walk-in Customer" },
                color = if (isCancelled) ThemeTextMuted else ThemeText,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(0.24f),
            )

            // Col 4: Total
            Text(
                "₹ ${String.format(Locale.US, "%.2f", invoice.grandTotal)}",
                color = if (isCancelled) ThemeTextMuted else FendeDorRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.16f),
            )

            // Col 5: Status
            val (sBg, sFg) = when {
                // CANCELLED is checked first, and it takes red.
                invoice.status == "CANCELLED" -> Color(0xFFFFEBEE) to Color(0xFFC62828)
                // PAID takes green; any other status, for example PENDING, takes amber.
                invoice.status == "PAID" -> Color(0xFFE8F5E9) to Color(0xFF2E7D32)
                else -> Color(0xFFFEF3C7) to Color(0xFFB45309)
            }
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = sBg,
                modifier = Modifier.weight(0.14f).padding(horizontal = 6.dp),
            ) {
                // The raw status string is shown in its badge, centred on a single line.
                Text(invoice.status, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = sFg, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, textAlign = TextAlign.Center)
            }

            // Col 6: Actions
            Row(
                modifier = Modifier.weight(0.16f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // remember keyed on state and invoice keeps the same callback object across
                // recompositions until one of them changes. Only the invoice id goes to the print
                // callback.
                IconButton(
                    onClick = remember(state, invoice) { PrintInvoiceCallback(state, invoice.id) },
                    modifier = Modifier.size(28.dp),
                ) { Icon(Icons.Default.Print, "Print", tint = ThemeTextMuted, modifier = Modifier.size(16.dp)) }
                // The delete action gets the whole invoice and is offered even for cancelled
                // invoices.
                IconButton(
                    onClick = remember(invoice, state) { DeleteInvoiceAction(state, invoice) },
                    modifier = Modifier.size(28.dp),
                ) { Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp)) }
                // The spacer and Cancel button are left out for cancelled rows, so those rows show
                // only the two icons.
                if (!isCancelled) {
                    Spacer(Modifier.width(4.dp))
                    // The button sets the bill number on the state's cancel query, then raises the
                    // dialog flag. The row itself cancels nothing.
                    OutlinedButton(
                        onClick = remember(state, invoice) { { state.invoiceToCancelQuery = invoice.billNumber; state.showCancelInvoiceDialog = true } },
                        modifier = Modifier.height(26.dp),
                        shape = RoundedCornerShape(4.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                        border = BorderStroke(1.dp, Color(0xFFEF4444)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444)),
                    ) { Text("Cancel", fontSize = 11.sp) }
                }
            }
        }
        // The divider follows every row, cancelled or not.
        HorizontalDivider(color = ThemeBorderSubtle)
    }
}
