/*
 * Imports products parsed from a CSV file, saving each through the repository and pushing it to
 * the cloud for a signed-in user, then reloads products and metrics.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.sync.DesktopCloudSync
import com.fendedor.desktop.util.DesktopCsvHelper
import java.io.File

suspend fun importProductsFromCsv(file: File, appState: DesktopAppState, onDone: (count: Int) -> Unit) {
    try {
        val products = DesktopCsvHelper.parseProductsFromCsv(file, appState.activeShopId)
        var count = 0
        for (p in products) {
            // The copy forces the active shop id onto every row, whatever the parser set.
            val saved = appState.repository.addProductOrService(p.copy(shopId = appState.activeShopId))
            appState.currentUserAccount?.username?.let { username ->
                DesktopCloudSync.pushProduct(saved, username)
            }
            count++
        }
        appState.statusMessage = "Imported $count products successfully!"
        appState.loadProducts()
        appState.loadMetrics()
        onDone(count)
    } catch (e: Exception) {
        appState.statusMessage = "Import Error: ${e.message}"
        onDone(0)
    }
}
