/*
 * Imports expenses parsed from a CSV file into the active shop, inserting each through the
 * repository and pushing the saved copy to the cloud when a user is signed in. It then reloads
 * expenses and metrics and passes the count to onDone; any exception sets an error status and
 * passes 0.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopCsvHelper
import java.io.File

suspend fun importExpensesFromCsv(file: File, appState: DesktopAppState, onDone: (count: Int) -> Unit) {
    try {
        val expenses = DesktopCsvHelper.parseExpensesFromCsv(file, appState.activeShopId)
        var count = 0
        for (e in expenses) {
            val saved = appState.repository.addExpense(e.title, e.category, e.amount, e.notes, appState.activeShopId)
            appState.currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushExpense(saved, username)
            }
            count++
        }
        appState.statusMessage = "Imported $count expenses successfully!"
        appState.loadExpenses()
        appState.loadMetrics()
        onDone(count)
    } catch (e: Exception) {
        appState.statusMessage = "Import Error: ${e.message}"
        onDone(0)
    }
}
