/*
 * Draws one expense as a row of a lazy list, with title and optional notes, category, date, amount
 * and a delete button, then a divider under it. Every row shares the expense list, the date
 * formatter and the app state held by the class, and looks up its expense by position. Column
 * weights add up to 1.0, so the columns split the row width in proportion.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ExpenseItemContent(
    private val items: List<BusinessExpense>,
    private val df: SimpleDateFormat,
    private val state: DesktopAppState
) {
    @Composable
    fun LazyItemScope.ExpenseRow(index: Int) {
        val exp = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On a 1000 dp row, 24 dp of horizontal padding leaves 976 dp, so this column gets
            // about 341.6 dp.
            Column(modifier = Modifier.weight(0.35f)) {
                Text(exp.title, color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // Notes that are empty or only whitespace add no second line.
                if (exp.notes.isNotBlank()) {
                    Text(exp.notes, color = ThemeTextMuted, fontSize = 11.sp)
                }
            }
            Text(exp.category, color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.weight(0.2f))
            // Date takes exp.date as milliseconds since the epoch.
            Text(df.format(Date(exp.date)), color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.weight(0.2f))
            // Locale.US keeps a dot as the decimal mark with no grouping, so 1234.5 shows as "₹
            // 1234.50".
            Text("₹ ${String.format(Locale.US, "%.2f", exp.amount)}",
                color = Color(0xFFDC2626), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(0.15f), textAlign = TextAlign.End)
            Box(modifier = Modifier.weight(0.1f), contentAlignment = Alignment.Center) {
                // Click handler is kept across recompositions until state or the expense changes;
                // it marks the expense for the screen's delete confirmation.
                val onDelete = remember(state, exp) {
                    ExpenseDeleteAction(state, exp)
                }
                IconButton(onDelete, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp))
                }
            }
        }
        // The divider is drawn after every row, the last one included.
        HorizontalDivider(color = ThemeBorderSubtle)
    }
}
