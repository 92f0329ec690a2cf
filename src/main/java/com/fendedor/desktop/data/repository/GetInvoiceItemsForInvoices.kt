/*
 * Fetches line items for many invoices at once and groups them by invoice id, so callers avoid one
 * query per invoice. The ids are split into batches, each batch runs one parameterised IN query,
 * and every row is appended to a shared map under its invoiceId.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.InvoiceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getInvoiceItemsForInvoicesDb(invoiceIds: List<Int>): Map<Int, List<InvoiceItem>> = withContext(Dispatchers.IO) {
    // Returning before any database work also avoids building an IN clause with no placeholders.
    if (invoiceIds.isEmpty()) return@withContext emptyMap<Int, List<InvoiceItem>>()
    val itemsMap = mutableMapOf<Int, MutableList<InvoiceItem>>()
    // Query in batches so the IN clause stays within the driver's parameter limit
    val chunks = invoiceIds.chunked(500)
    for (chunk in chunks) {
        // A batch of three ids gives "?,?,?"; with 1200 ids the batches hold 500, 500 and 200.
        val placeholders = chunk.joinToString(",") { "?" }
        DesktopDatabase.connection.use { conn ->
            conn.prepareStatement("SELECT * FROM InvoiceItem WHERE invoiceId IN ($placeholders)").use { stmt ->
                chunk.forEachIndexed { index, id -> stmt.setInt(index + 1, id) }
                val rs = stmt.executeQuery()
                while (rs.next()) {
                    val invoiceId = rs.getInt("invoiceId")
                    val item = InvoiceItem(
                        id = rs.getInt("id"),
                        invoiceId = invoiceId,
                        shopId = rs.getInt("shopId"),
                        productId = rs.getInt("productId"),
                        productName = rs.getString("productName"),
                        quantity = rs.getDouble("quantity"),
                        rate = rs.getDouble("rate"),
                        taxPercentage = rs.getDouble("taxPercentage"),
                        taxAmount = rs.getDouble("taxAmount"),
                        totalPrice = rs.getDouble("totalPrice"),
                        hsnCode = rs.getString("hsnCode") ?: "",
                        sku = rs.getString("sku") ?: "",
                        unit = rs.getString("unit") ?: "piece",
                        itemType = rs.getString("itemType") ?: "PRODUCT"
                    )
                    // Invoices without items never get a key, so callers must treat a missing key
                    // as an empty list; an id repeated in two different batches has its items
                    // added once per batch.
                    itemsMap.getOrPut(invoiceId) { mutableListOf() }.add(item)
                }
            }
        }
    }
    itemsMap
}
