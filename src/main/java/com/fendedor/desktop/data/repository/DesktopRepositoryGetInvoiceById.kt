/*
 * Fetches a single invoice by its id column, without filtering by shop, and maps it to an Invoice
 * with defaults for several nullable text columns.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice

/**
 * use closes the connection both on return and when a SQLException is thrown.
 */
internal suspend fun getInvoiceByIdDb(id: Int): Invoice? = DesktopDatabase.connection.use { conn ->
    conn.prepareStatement("SELECT * FROM Invoice WHERE id = ? LIMIT 1").use { stmt ->
        stmt.setInt(1, id)
        val rs = stmt.executeQuery()
        // When no row has this id, the result is null rather than an exception.
        if (rs.next()) {
            // Missing discountType, paymentMode, status and type fall back to FLAT, CASH, PAID and
            // BILL. Null customerPhone, staffName, shareToken and termsNotes become empty strings.
            // isShareActive is true only for a stored 1, and numeric NULLs read as 0.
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
        } else null
    }
}
