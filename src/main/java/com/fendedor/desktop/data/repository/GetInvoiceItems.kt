/*
 * Loads all line items of one invoice from the InvoiceItem table on the IO dispatcher and returns
 * them in the order the database yields rows; an invoice id with no rows gives an empty list.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.InvoiceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getInvoiceItemsDb(invoiceId: Int): List<InvoiceItem> = withContext(Dispatchers.IO) {
    val items = mutableListOf<InvoiceItem>()
    // use closes the statement and the connection when the block ends, even if the query throws,
    // and the exception then reaches the caller.
    DesktopDatabase.connection.use { conn ->
        conn.prepareStatement("SELECT * FROM InvoiceItem WHERE invoiceId = ?").use { stmt ->
            stmt.setInt(1, invoiceId)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // Nullable text columns get defaults: a missing hsnCode or sku becomes empty, unit
                // becomes "piece" and itemType "PRODUCT".
                items.add(InvoiceItem(
                    id = rs.getInt("id"),
                    invoiceId = rs.getInt("invoiceId"),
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
                ))
            }
        }
    }
    items
}
