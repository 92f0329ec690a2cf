/*
 * Loads the active shop's invoices for the selected period, fetches all their items in one batch,
 * builds a sales register CSV and writes it where the user picks, reporting progress to the UI
 * through the passed MutableState holders.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState
import com.fendedor.desktop.util.DesktopCaTallyExporter
import com.fendedor.desktop.util.DesktopFilePicker
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportSalesRegister(
    state: DesktopAppState,
    isExporting: MutableState<Boolean>,
    selectedPeriod: MutableState<Int>,
    lastSavedFile: MutableState<File?>,
    exportStatusMessage: MutableState<String>
) {
        isExporting.value = true
        try {
            
            val range = calculateDateRange(selectedPeriod.value)
            val invoices = state.repository.getInvoicesInRange(range.first, range.second, state.activeShopId)
            
            val invoiceIds = invoices.map { it.id }
            val itemsMap = state.repository.getInvoiceItemsForInvoices(invoiceIds)
            
            // The CSV is built before the save dialog opens, so it is thrown away if the user
            // picks no file.
            val csvContent = DesktopCaTallyExporter.buildSalesRegisterCsv(invoices, itemsMap)
            
            val timeStamp = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            val fileName = "Sales_Register_$timeStamp.csv"
            // No file chosen: stop without a status message
            val targetFile = DesktopFilePicker.chooseSaveCsvFile(fileName, "Save Sales Register Excel") ?: return
            // Only the disk write moves to the IO dispatcher.
            withContext(Dispatchers.IO) {
                targetFile.writeText(csvContent)
            }
            
            lastSavedFile.value = targetFile
            exportStatusMessage.value = "Sales Register saved! Opens directly in Excel."
            
        } catch (e: CancellationException) {
            // A cancelled caller is not an export failure: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // The exception's message may be null, which shows up in the text.
            exportStatusMessage.value = "Export failed: ${e.message}"
        } finally {
            // Runs on every exit, including the early return when no file is picked and a rethrown
            // cancellation, so the busy flag is always cleared.
            isExporting.value = false
        }
}
