/*
 * Captures an expense; calling this object stores it in the state's expenseToDelete field without
 * deleting anything.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.viewmodel.DesktopAppState

internal class ExpenseDeleteAction(
    private val state: DesktopAppState,
    private val exp: BusinessExpense
) : () -> Unit {
    override fun invoke() {
        state.expenseToDelete = exp
    }
}
