/*
 * Collects one shop's invoices, their line items, customers and aging data for the chosen period,
 * asks where to save a ZIP, then writes the package on the IO dispatcher while Compose state holds
 * the busy flag, the saved file and the status text.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState
import com.fendedor.desktop.util.DesktopFilePicker
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCaPackageExport(
    state: DesktopAppState,
    isExporting: MutableState<Boolean>,
    selectedPeriod: MutableState<Int>,
    lastSavedFile: MutableState<File?>,
    exportStatusMessage: MutableState<String>
) {
    // Set before any work and cleared in finally, so the flag resets after success, a cancelled
    // dialog or an error.
    isExporting.value = true

    try {
        val (startMillis, endMillis) = calculateDateRange(selectedPeriod.value)

        val shopInvoices = state.repository.getInvoicesInRange(startMillis, endMillis, state.activeShopId)
        // Items are fetched only for these in-range shop invoices.
        val invoiceIds = shopInvoices.map { it.id }
        val allInvoiceItems = state.repository.getInvoiceItemsForInvoices(invoiceIds)
        
        // Fetch Aging Analysis
        val agingAnalysis = state.repository.getCustomerAgingAnalysis(state.activeShopId)
        // Only the first part of the aging result is exported.
        val agingData = agingAnalysis.first
        
        // Get Customers List
        val allCustomers = state.customers

        // Locale.US keeps the timestamp as eight plain digits, year then month then day.
        val fileSdf = SimpleDateFormat("yyyyMMdd", Locale.US)
        val fileTimestamp = fileSdf.format(Date())
        val suggestedZipName = "Shop_CA_Audit_Package_$fileTimestamp.zip"

        // Ask the user where to save the ZIP file
        val savedFile = DesktopFilePicker.chooseSaveZipFile(suggestedZipName, "Save Complete CA Package")
        // Returning here leaves the status message unchanged.
        if (savedFile == null) {
            // User canceled dialog
            return
        }

        withContext(Dispatchers.IO) {
            exportCaPackage(savedFile, state, shopInvoices, allInvoiceItems, allCustomers, agingData)
        }

        // Reached only when exportCaPackage returns without throwing.
        lastSavedFile.value = savedFile
        exportStatusMessage.value = "Complete CA Package ZIP created successfully!"

    } catch (e: CancellationException) {
        // A cancelled caller is not an export failure: the cancellation goes on up.
        throw e
    } catch (e: Exception) {
        // The previous lastSavedFile is kept on failure.
        exportStatusMessage.value = "Export failed: ${e.message}"
    } finally {
        isExporting.value = false
    }
}
