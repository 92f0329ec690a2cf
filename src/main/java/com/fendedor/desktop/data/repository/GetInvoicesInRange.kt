/*
 * Reads one shop's invoices whose date lies within an inclusive range, sorted oldest first, and
 * maps each row onto an Invoice on the IO dispatcher. The bounds are compared directly with the
 * stored Long date values, so callers must pass them in the same units as that column.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getInvoicesInRangeDb(shopId: Int, startDate: Long, endDate: Long): List<Invoice> = withContext(Dispatchers.IO) {
    val invoices = mutableListOf<Invoice>()
    DesktopDatabase.connection.use { conn ->
        conn.prepareStatement("SELECT * FROM Invoice WHERE shopId = ? AND date >= ? AND date <= ? ORDER BY date ASC").use { stmt ->
            stmt.setInt(1, shopId)
            stmt.setLong(2, startDate)
            stmt.setLong(3, endDate)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // NULL text columns fall back to defaults such as discountType "FLAT", paymentMode
                // "CASH", status "PAID" and type "BILL", while NULL numbers read as 0 through
                // getInt and getDouble. isShareActive is stored as an integer and is true only for
                // 1, so 0, 2 or NULL all read as false.
                invoices.add(Invoice(
                    id = rs.getInt("id"),
                    shopId = rs.getInt("shopId"),
                    billNumber = rs.getString("billNumber"),
                    customerId = rs.getInt("customerId"),
                    customerName = rs.getString("customerName"),
                    customerPhone = rs.getString("customerPhone") ?: "",
                    date = rs.getLong("date"),
                    subTotal = rs.getDouble("subTotal"),
                    discountType = rs.getString("discountType") ?: "FLAT",
                    discountValue = rs.getDouble("discountValue"),
                    discountAmount = rs.getDouble("discountAmount"),
                    taxPercentage = rs.getDouble("taxPercentage"),
                    taxAmount = rs.getDouble("taxAmount"),
                    cgstAmount = rs.getDouble("cgstAmount"),
                    sgstAmount = rs.getDouble("sgstAmount"),
                    grandTotal = rs.getDouble("grandTotal"),
                    amountPaid = rs.getDouble("amountPaid"),
                    balanceDue = rs.getDouble("balanceDue"),
                    paymentMode = rs.getString("paymentMode") ?: "CASH",
                    status = rs.getString("status") ?: "PAID",
                    type = rs.getString("type") ?: "BILL",
                    staffName = rs.getString("staffName") ?: "",
                    shareToken = rs.getString("shareToken") ?: "",
                    isShareActive = rs.getInt("isShareActive") == 1,
                    termsNotes = rs.getString("termsNotes") ?: ""
                ))
            }
        }
    }
    invoices
}
