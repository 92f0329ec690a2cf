/*
 * Exports the invoices of the active shop for the selected period as a Tally XML file chosen by
 * the user, and reports the outcome through Compose state. The invoices, their items and the
 * customers feed into DesktopCaTallyExporter, and the resulting string is written on the IO
 * dispatcher. isExporting stays true only while the export runs.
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

internal suspend fun runTallyExport(state: DesktopAppState, isExporting: MutableState<Boolean>, selectedPeriod: MutableState<Int>, lastSavedFile: MutableState<File?>, exportStatusMessage: MutableState<String>) {
        // Set before the try so that the finally block always clears it.
        isExporting.value = true
                    try {
                        val range = calculateDateRange(selectedPeriod.value)
                        val invoices = state.repository.getInvoicesInRange(range.first, range.second, state.activeShopId)
                        // Items are looked up by the ids of the fetched invoices, so itemsMap
                        // covers exactly this invoice list.
                        val itemsMap = state.repository.getInvoiceItemsForInvoices(invoices.map { it.id })
                        val customers = state.customers
                        
                        val xmlData = DesktopCaTallyExporter.buildTallyXml(
                            state.businessProfile.name,
                            invoices,
                            itemsMap,
                            customers
                        )

                        // Locale.US keeps the yyyyMMdd stamp in ASCII digits whatever the default
                        // locale is.
                        val fileName = "Tally_Import_${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}.xml"
                        val savedFile = DesktopFilePicker.chooseSaveXmlFile(fileName, "Save Tally Prime XML")
                        
                        // A null result means the dialog was dismissed: nothing is written, and
                        // the status message and last saved file keep their old values.
                        if (savedFile != null) {
                            withContext(Dispatchers.IO) {
                                writeUtf8File(savedFile, xmlData)
                            }
                            lastSavedFile.value = savedFile
                            exportStatusMessage.value = "Tally XML saved successfully (${invoices.size} vouchers exported)!"
                        }
                    } catch (e: CancellationException) {
                        // A cancelled caller is not an export failure: the cancellation goes on up.
                        throw e
                    } catch (e: Exception) {
                        // Write errors land here too; an exception without a message shows as
                        // "Export failed: null".
                        exportStatusMessage.value = "Export failed: ${e.message}"
                    } finally {
                        isExporting.value = false
                    }
}
