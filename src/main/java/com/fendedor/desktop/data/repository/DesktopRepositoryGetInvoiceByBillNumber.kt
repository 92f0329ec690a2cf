/*
 * Looks up one invoice of a shop by its bill number and maps the row to an Invoice, or returns
 * null when nothing matches. TRIM and UPPER are applied to both sides in SQL, so stored numbers
 * with stray spaces or a different case still match. The row-to-Invoice mapping is the same as in
 * getInvoiceByIdDb, so a column change has to be made in both.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice

// Bill numbers are matched trimmed and case-insensitively.
internal suspend fun getInvoiceByBillNumberDb(shopId: Int, billNumber: String): Invoice? = DesktopDatabase.connection.use { conn ->
    conn.prepareStatement("SELECT * FROM Invoice WHERE shopId = ? AND UPPER(TRIM(billNumber)) = UPPER(TRIM(?)) LIMIT 1").use { stmt ->
        stmt.setInt(1, shopId)
        // For example, " inv-001 " is bound as inv-001 and matches a stored INV-001.
        stmt.setString(2, billNumber.trim())
        val rs = stmt.executeQuery()
        // LIMIT 1 with no ORDER BY means that if several bills in the shop differ only by case or
        // spacing, which one comes back is not fixed.
        if (rs.next()) {
            // isShareActive is true only when the stored integer is exactly 1.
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
