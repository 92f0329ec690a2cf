/*
 * Deletes an expense locally and refreshes expense, metric and report state, then removes its
 * cloud document when a user is signed in.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.sync.DesktopCloudSync

suspend fun deleteExpense(id: Int, appState: DesktopAppState) {
    DesktopCloudSync.deletedExpenseIds.add(id)
    appState.repository.deleteExpense(id)
    appState.expenseToDelete = null
    appState.statusMessage = "Expense entry removed."
    appState.loadExpenses()
    appState.loadMetrics()
    appState.loadReport()
    // The cloud path is scoped by username and active shop; without a signed-in user nothing is
    // removed remotely.
    appState.currentUserAccount?.username?.let { username ->
        DesktopCloudSync.deleteCloudDoc("users/$username/shops/${appState.activeShopId}/expenses/${id}")
    }
}
