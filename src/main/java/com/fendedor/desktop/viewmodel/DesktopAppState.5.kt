package com.fendedor.desktop.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.repository.DesktopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class DesktopAppState(
    val repository: DesktopRepository,
    private val scope: CoroutineScope
) {
    fun updateShop(profile: BusinessProfile) {
        scope.launch {
            repository.updateBusinessProfile(profile)
            editingShop = null
            statusMessage = "Shop '${profile.name}' updated successfully!"
            loadShops()
            // The business profile is reloaded only when the edited shop is the active one.
            if (activeShopId == profile.id) {
                loadBusinessProfile()
            }
            // Push updated business profile to cloud sync
            currentUserAccount?.username?.let { username ->
                com.fendedor.desktop.data.sync.DesktopCloudSync.pushBusinessProfile(profile, username)
            }
        }
    }

    fun deleteShop(shopId: Int) {
        // Cleared before the coroutine starts, so the pending deletion is dismissed even when
        // deletion is refused or fails.
        shopToDelete = null
        scope.launch {
            // The check uses the cached allShops list, so the last remaining store can never be
            // deleted here.
            if (allShops.size <= 1) {
                statusMessage = "Cannot delete store! At least one store must remain."
                return@launch
            }
            // The name is read before deletion so the message can still show it; "#id" is used if
            // the shop is not in the cached list.
            val deletingShopName = allShops.find { it.id == shopId }?.name ?: "#$shopId"
            val success = repository.deleteShop(shopId)
            if (success) {
                statusMessage = "Shop '$deletingShopName' deleted."
                // Delete from cloud sync
                currentUserAccount?.username?.let { username ->
                    com.fendedor.desktop.data.sync.DesktopCloudSync.deleteShop(shopId, username)
                }
                if (activeShopId == shopId) {
                    val remainingShops = allShops.filter { it.id != shopId }
                    // Falls back to the first other shop, or to id 1 if the cached list holds no
                    // other shop.
                    val fallbackId = remainingShops.firstOrNull()?.id ?: 1
                    switchShop(fallbackId)
                } else {
                    loadShops()
                }
            } else {
                statusMessage = "Failed to delete shop."
            }
        }
    }

    // ── Owner Capital Metrics ──
    fun loadCapitalRecords() {
        scope.launch {
            val records = repository.getCapitalRecords(activeShopId)
            capitalRecords = records

            val rawSummary = repository.getCapitalSummary(activeShopId)
            // Compute profit and net capital in real-time from live data states
            val calculatedProfit = metrics.todaySales - expenses.sumOf { it.amount }
            val calculatedNetCapital = rawSummary.netCapital + calculatedProfit

            capitalSummary = rawSummary.copy(
                netProfit = calculatedProfit,
                netCapital = calculatedNetCapital
            )
        }
    }

    fun addCapitalTransaction(amount: Double, type: String, paymentMode: String = "CASH", notes: String = "") {
        scope.launch {
            // Uses shopkeeperName unless it is blank, then username. "Owner" is used when there is
            // no account or no username.
            val ownerName = currentUserAccount?.shopkeeperName?.ifBlank { currentUserAccount?.username } ?: "Owner"
            val newRecord = repository.addCapitalRecord(
                shopId = activeShopId,
                amount = amount,
                type = type,
                paymentMode = paymentMode,
                notes = notes,
                ownerName = ownerName
            )
            // Any type other than "INVESTMENT" is labelled as a drawing.
            val label = if (type == "INVESTMENT") "Capital Invested (+₹$amount)" else "Personal Drawing (-₹$amount)"
            statusMessage = "$label recorded successfully!"
            loadCapitalRecords()
            // Push capital record to cloud sync
            currentUserAccount?.username?.let { username ->
                com.fendedor.desktop.data.sync.DesktopCloudSync.pushCapital(newRecord, username)
            }
        }
    }

    fun deleteCapitalRecord(id: Int) {
        scope.launch {
            val success = repository.deleteCapitalRecord(id)
            // On failure, state and statusMessage are left unchanged.
            if (success) {
                statusMessage = "Capital transaction removed."
                loadCapitalRecords()
            }
        }
    }
    // ── Data Interoperability (CSV Imports, Backup & Restore) ──

    fun importProductsFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        scope.launch {
            com.fendedor.desktop.viewmodel.importProductsFromCsvBody(file, this@DesktopAppState, onDone)
        }
    }

    fun importCustomersFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        scope.launch {
            com.fendedor.desktop.viewmodel.importCustomersFromCsvBody(file, this@DesktopAppState, onDone)
        }
    }

    fun importExpensesFromCsv(file: java.io.File, onDone: (Int) -> Unit) {
        scope.launch {
            com.fendedor.desktop.viewmodel.importExpensesFromCsvBody(file, this@DesktopAppState, onDone)
        }
    }

    fun backupDatabase(targetFile: java.io.File) {
        scope.launch {
            com.fendedor.desktop.viewmodel.backupDatabaseBody(targetFile, this@DesktopAppState)
        }
    }

    fun restoreDatabase(sourceFile: java.io.File) {
        scope.launch {
            com.fendedor.desktop.viewmodel.restoreDatabaseBody(sourceFile, this@DesktopAppState)
        }
    }
}
