/*
 * Loads a shop's most recent invoices on the IO dispatcher, newest date first and capped at limit,
 * and copies each row column by column into an Invoice.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getRecentInvoicesDb(shopId: Int, limit: Int): List<Invoice> = withContext(Dispatchers.IO) {
    val result = mutableListOf<Invoice>()
    DesktopDatabase.connection.use { conn ->
        val sql = "SELECT * FROM Invoice WHERE shopId = ? ORDER BY date DESC LIMIT ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, shopId)
            stmt.setInt(2, limit)
            val rs = stmt.executeQuery()
            // Each row becomes one Invoice, kept in date-descending order. isShareActive is stored
            // as an integer and only 1 maps to true, so 0 or NULL both give false.
            while (rs.next()) {
                // Numeric columns read through getInt, getLong and getDouble come back as 0 when
                // the column is NULL. Text columns that have a fallback get a default such as FLAT
                // discount, CASH payment, PAID status or BILL type instead of null.
                result.add(
                    Invoice(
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
                    )
                )
            }
        }
    }
    // A shop with no invoices yields an empty list.
    result
}
