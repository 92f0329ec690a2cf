/*
 * Click handler for one tax-rate menu entry: it sets the cart item's tax to the chosen rate, then
 * closes that menu.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.viewmodel.DesktopAppState

class ApplyTaxAction(
    private val state: DesktopAppState,
    private val item: CartItem,
    private val rate: Double,
    private val showItemTaxMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.updateCartItemTax(item, rate)
        showItemTaxMenu.value = false
    }
}
