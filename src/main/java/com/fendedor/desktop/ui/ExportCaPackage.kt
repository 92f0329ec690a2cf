/*
 * Writes a ZIP package of invoices, their items, customers and aging rows to the given file,
 * passing only the business profile name from app state alongside the caller's lists.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.CustomerAgingReportItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import com.fendedor.desktop.util.DesktopCaTallyExporter
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.io.File

fun exportCaPackage(
    targetFile: File,
    state: DesktopAppState,
    invoices: List<Invoice>,
    itemsMap: Map<Int, List<InvoiceItem>>,
    customers: List<Customer>,
    agingItems: List<CustomerAgingReportItem>
) {
    // Exceptions from the exporter reach the caller uncaught.
    DesktopCaTallyExporter.exportCompleteCaPackageZip(
        targetFile,
        state.businessProfile.name,
        invoices,
        itemsMap,
        customers,
        agingItems
    )
}
