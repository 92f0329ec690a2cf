/*
 * Closes the dialog first, then runs the chosen item's own action.
 */
package com.fendedor.desktop.ui

class GoToItemAction(private val onDismiss: () -> Unit, private val item: GoToItem) : () -> Unit {
    override fun invoke() {
        onDismiss(); item.onAction()
    }
}
