/*
 * Builds the dropdown entries for picking a cart item's tax rate from five fixed slabs. Each entry
 * shows a TaxRateLabel. Clicking an entry runs an ApplyTaxAction, which updates the item and
 * closes the menu through the shared MutableState.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.viewmodel.DesktopAppState

class TaxMenuItems(
    private val state: DesktopAppState,
    private val item: CartItem,
    private val showItemTaxMenu: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val taxRates = listOf(0.0, 5.0, 12.0, 18.0, 28.0)
        taxRates.forEach { rate ->
            val half = rate / 2.0
            // Half the rate is shown as the CGST share and as the SGST share. A whole half drops
            // its decimal, so 18 gives "9%" while 5 gives "2.5%".
            val halfStr = if (half % 1.0 == 0.0) "${half.toInt()}%" else "$half%"
            DropdownMenuItem(
                text = {
                    TaxRateLabel(rate, halfStr, item).invoke()
                },
                onClick = remember(state, item, rate) {
                    ApplyTaxAction(
                        state = state,
                        item = item,
                        rate = rate,
                        showItemTaxMenu = showItemTaxMenu
                    )
                }
            )
        }
    }
}
