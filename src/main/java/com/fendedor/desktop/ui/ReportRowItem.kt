/*
 * Draws one line of a report table in Compose: the row at the given index is laid out as weighted
 * text columns for date, id, party, type, tax and amount, followed by a narrow column of two icon
 * buttons. Both buttons get their click handler from ReportRowPrintAction, which is passed the
 * first recent invoice whose bill number equals the row id (or null), the app state and the row. A
 * divider is drawn below each row.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.ReportRow
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.theme.VibrantBlue
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ReportRowItem(items: List<ReportRow>, df: SimpleDateFormat, state: DesktopAppState, scope: LazyItemScope, index: Int) {
    // The index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
    val row = items[index]
    // The seven column weights add up to 1.00 (0.15 + 0.18 + 0.25 + 0.12 + 0.10 + 0.12 + 0.08), so
    // each column takes that share of the width left after the 12 dp horizontal padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date reads row.date as milliseconds since the epoch, and the pattern in df decides how
        // it is shown.
        Text(df.format(Date(row.date)), modifier = Modifier.weight(0.15f), color = ThemeTextMuted, fontSize = 12.sp)
        Text(row.id, modifier = Modifier.weight(0.18f), color = FendeDorRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(row.party, modifier = Modifier.weight(0.25f), color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(row.type, modifier = Modifier.weight(0.12f), color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Locale.US gives a dot as the decimal separator, exactly two places and no grouping, so a
        // tax of 1234.5 shows as "₹ 1234.50" whatever the system locale is.
        Text("₹ ${String.format(Locale.US, "%.2f", row.tax)}", modifier = Modifier.weight(0.10f), color = ThemeTextMuted, fontSize = 12.sp, textAlign = TextAlign.End)
        Text("₹ ${String.format(Locale.US, "%.2f", row.amount)}", modifier = Modifier.weight(0.12f), color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Row(modifier = Modifier.weight(0.08f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Recent invoice whose bill number matches this report row, if any
            val invoice = state.recentInvoices.find { it.billNumber == row.id }
            // Printing is offered even when no recent invoice matched; the stored bill is then
            // looked up by its number.
            IconButton(onClick = ReportRowPrintAction(invoice, state, row), modifier = Modifier.size(26.dp)) {
                Icon(imageVector = Icons.Default.Description, contentDescription = "Print A4", modifier = Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)), tint = VibrantBlue)
            }
            // The view button opens the same stored bill's document.
            IconButton(onClick = ReportRowPrintAction(invoice, state, row), modifier = Modifier.size(26.dp)) {
                Icon(imageVector = Icons.Default.Visibility, contentDescription = "View", modifier = Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)), tint = VibrantBlue)
            }
        }
    }
    // The divider is emitted after the Row rather than inside it, so it spans the full item width
    // beneath the cells.
    HorizontalDivider(color = ThemeBorderSubtle)
}
