/*
 * Draws one row of a table of owner capital records inside a lazy list, followed by a thin
 * divider. An instance holds the whole record list, a date formatter and a shared deletion state,
 * and is invoked like a function with an index to show the record at that index. Each row shows
 * date, a type badge, payment mode, notes, creator and a signed amount in weighted columns, then a
 * fixed-width delete button. Pressing delete removes nothing here; it only writes the record into
 * the shared state for whatever observes it.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.theme.ThemeBorderSubtle

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The caller owns recordToDelete; this class only ever sets it and never clears it.
 */
class OwnerCapitalRecordItem(
    private val items: List<OwnerCapitalRecord>,
    private val sdf: SimpleDateFormat,
    private val recordToDelete: MutableState<OwnerCapitalRecord?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
        val rec = items[index]
        // Only the exact string "INVESTMENT" counts; any other type value, including lowercase or
        // unknown ones, is drawn as a drawing in orange.
        val isInvest = rec.type == "INVESTMENT"
        
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Date treats rec.date as epoch milliseconds; the output pattern comes from the
            // supplied formatter.
            Text(
                sdf.format(Date(rec.date)),
                modifier = Modifier.weight(1.8f),
                color = com.fendedor.desktop.theme.ThemeText,
                fontSize = 12.sp
            )

            Row(
                modifier = Modifier.weight(1.8f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = (if (isInvest) Color(0xFF10B981) else Color(0xFFF97316)).copy(alpha = 0.15f)
                ) {
                    Text(
                        if (isInvest) "INVESTMENT" else "DRAWING",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (isInvest) Color(0xFF10B981) else Color(0xFFF97316),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Text(
                rec.paymentMode,
                modifier = Modifier.weight(1.2f),
                color = com.fendedor.desktop.theme.ThemeTextMuted,
                fontSize = 12.sp
            )

            // Blank or whitespace-only notes are shown as "-".
            Text(rec.notes.ifBlank { "-" }, modifier = Modifier.weight(2.5f), color = com.fendedor.desktop.theme.ThemeTextMuted, fontSize = 12.sp)

            // A blank creator falls back to "Owner".
            Text(rec.createdBy.ifBlank { "Owner" }, modifier = Modifier.weight(1.4f), color = com.fendedor.desktop.theme.ThemeTextMuted, fontSize = 12.sp)

            // A drawing of 1500.5 renders as "-₹1500.50"; String.format uses the default locale,
            // so the decimal separator can differ.
            Text(
                (if (isInvest) "+" else "-") + String.format("₹%.2f", rec.amount),
                modifier = Modifier.weight(1.5f),
                color = if (isInvest) Color(0xFF10B981) else Color(0xFFF97316),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )

            Box(Modifier.width(60.dp), contentAlignment = Alignment.Center) {
                // Marks this record as pending deletion
                IconButton(onClick = { recordToDelete.value = rec }, Modifier.size(28.dp)) {
                    Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp))
                }
            }
        }
        // The divider follows every row, including the last one.
        HorizontalDivider(color = ThemeBorderSubtle)
    }
}
