/*
 * Draws the customer at a list index as a search-result row. A click closes the dialog, opens the
 * Khata screen and selects that customer in the shared app state. The badge turns red for a zero
 * or positive balance and green for a negative one.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.util.Locale

class GoToCustomerRowContent(
    private val items: List<Any?>,
    private val onDismiss: () -> Unit,
    private val onNavigate: (DesktopNavTarget) -> Unit,
    private val state: DesktopAppState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every entry passed here must be a Customer; any other type, or null, makes this cast
        // throw ClassCastException.
        val c = items[index] as Customer
        DesktopGoToDialogRow(c)
    }

    @Composable
    private fun DesktopGoToDialogRow(c: Customer) {
        // The balance is printed with two decimals under Locale.US, so 1234.5 shows as ₹1234.50
        // with a dot separator; the phone part is dropped when the phone is blank.
        SearchResultRow(
          title = c.name,
          subtitle = if (c.phone.isNotBlank()) {
                "Phone: ${c.phone} • Balance: ₹${String.format(Locale.US, "%.2f", c.khataBalance)}"
            } else {
                "Balance: ₹${String.format(Locale.US, "%.2f", c.khataBalance)}"
            },
          badge = "Khata",
          // Outstanding balance in red, credit in green
          badgeColor =if (c.khataBalance >= 0.0) Color(0xFFEF4444) else Color(0xFF10B981),
          icon = Icons.Default.Person,
          iconColor = Color(0xFF10B981),
          onClick = remember(onDismiss, onNavigate, state, c) {{
                // Dismiss first, then navigate, then select the customer whose ledger the Khata
                // screen shows.
                onDismiss()
                onNavigate.invoke(DesktopNavTarget.KHATA)
                state.selectCustomer(c)
            }}
        )
    }
}
