/*
 * Closes the dialog, then opens the khata screen with the given customer selected.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.viewmodel.DesktopAppState

class CustomerGoToAction(private val onDismiss: () -> Unit, private val onNavigate: (DesktopNavTarget) -> Unit, private val state: DesktopAppState, private val customer: Customer) : () -> Unit {
    override fun invoke() {
        // The customer is selected inside the navigation callback, only after onNavigate has
        // received the target.
        onDismiss(); state.navigateAsSidebar(DesktopNavTarget.KHATA) { onNavigate(it); state.selectCustomer(customer) }
    }
}
