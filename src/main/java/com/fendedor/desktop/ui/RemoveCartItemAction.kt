/*
 * Click handler that removes its one cart item through the shared app state when invoked.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.viewmodel.DesktopAppState

class RemoveCartItemAction(
    private val state: DesktopAppState,
    private val item: CartItem
) : () -> Unit {
    override fun invoke() {
        state.removeCartItem(item)
    }
}
