/*
 * Imports customers parsed from a CSV file into the active shop, inserting them one by one through
 * the repository. When a user is signed in, each saved customer and its khata transactions are
 * pushed to the cloud. Afterwards customers and metrics are reloaded and the inserted count goes
 * to onDone, or 0 on any exception.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopCsvHelper
import java.io.File

suspend fun importCustomersFromCsv(file: File, appState: DesktopAppState, onDone: (count: Int) -> Unit) {
    try {
        val customers = DesktopCsvHelper.parseCustomersFromCsv(file, appState.activeShopId)
        var count = 0
        for (c in customers) {
            val saved = appState.repository.addCustomer(c.name, c.phone, c.address, c.gstin, c.khataBalance, appState.activeShopId)
            appState.currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushCustomer(saved, username)
                // Transactions are looked up by the id the repository assigned to the saved
                // customer, not by the parsed row.
                appState.repository.getTransactionsForCustomer(saved.id).forEach { DesktopCloudSync.pushKhataTransaction(it, username) }
            }
            count++
        }
        appState.statusMessage = "Imported $count customers successfully!"
        appState.loadCustomers()
        appState.loadMetrics()
        onDone(count)
    } catch (e: Exception) {
        appState.statusMessage = "Import Error: ${e.message}"
        onDone(0)
    }
}
