/*
 * Renders one entry of a lazy suggestion list as a bordered, clickable white card showing an
 * invoice's bill number, type, customer and grand total. The entry at the given index is cast to
 * Invoice, so the list must hold only invoices. A click runs SuggestionClickAction on the shared
 * app state. That action makes this bill the reference, clears the suggestions and fills the cart
 * from the bill.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.util.Locale

class SuggestionItem(
    private val items: List<Any?>,
    private val state: DesktopAppState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // This cast throws ClassCastException if anything other than an Invoice sits at this
        // index.
        val sug = items[index] as Invoice
        Surface(
            modifier = Modifier.clickable(
                onClick = remember(state, sug) { SuggestionClickAction(state, sug) }
            ),
            shape = RoundedCornerShape(6.dp),
            color = Color.White,
            border = BorderStroke(1.dp, ThemeBorder)
        ) {
            SuggestionSurfaceContent(sug)
        }
    }
}

/** Picking a suggestion takes its bill number as the reference and fills the cart from that bill. */
internal class SuggestionClickAction(private val state: DesktopAppState, private val sug: Invoice) : () -> Unit {
    override fun invoke() {
        state.referenceInvoiceNumber = sug.billNumber
        // Emptying the suggestions leaves nothing for the list to show once a choice is made.
        state.referenceSuggestions = emptyList()
        state.autofillFromOriginalInvoice(sug.billNumber)
    }
}

@Composable
private fun SuggestionSurfaceContent(sug: Invoice) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text("#${sug.billNumber} • ${sug.type}", color = ThemeText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // A blank customer name shows as Walk-in. The total uses Locale.US with two decimals, so
        // 1234.5 becomes 1234.50 with a dot separator in every locale.
        Text("${sug.customerName.ifBlank { "Walk-in" }} • ₹${String.format(Locale.US, "%.2f", sug.grandTotal)}", color = ThemeTextMuted, fontSize = 11.sp)
    }
}
