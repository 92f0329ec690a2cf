/*
 * Captures a customer so that calling this object later selects it in the shared app state.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.viewmodel.DesktopAppState

internal class CustomerSelectAction(
    private val state: DesktopAppState,
    private val cust: Customer
) : () -> Unit {
    override fun invoke() {
        state.selectCustomer(cust)
    }
}
