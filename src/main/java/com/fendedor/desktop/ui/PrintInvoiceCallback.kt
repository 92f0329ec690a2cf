package com.fendedor.desktop.ui

import com.fendedor.desktop.viewmodel.DesktopAppState

/** Prints the invoice with the given id. */
internal class PrintInvoiceCallback(private val state: DesktopAppState, private val invId: Int) : Function0<Unit> {
    override operator fun invoke() {
        state.printInvoiceById(invId)
    }
}
