/*
 * Searches one shop's invoices, leaving out CANCELLED ones, for a text fragment in the bill
 * number, customer name or customer phone, optionally narrowed to one invoice type, newest first
 * and capped at a row limit. The blocking JDBC work runs on the IO dispatcher, the connection and
 * statement are closed by use once every row is read, and each row becomes an Invoice with
 * fallback values for absent text columns.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null or blank type means no type filter, and limit goes straight into SQL LIMIT.
 */
suspend fun searchInvoicesDb(query: String, type: String?, shopId: Int, limit: Int): List<Invoice> = withContext(Dispatchers.IO) {
    val resultList = mutableListOf<Invoice>()
    // The surrounding percent signs let LIKE match the fragment anywhere in the value, e.g. a
    // query of " 42 " becomes %42% and matches bill number INV-0421.
    val likePattern = "%${query.trim()}%"
    
    DesktopDatabase.getConnection().use { conn ->
        // Filter by invoice type only when one is given
        val sql = if (type.isNullOrBlank()) {
            "SELECT * FROM Invoice WHERE shopId = ? AND status != 'CANCELLED' AND (billNumber LIKE ? OR customerName LIKE ? OR customerPhone LIKE ?) ORDER BY date DESC LIMIT ?"
        } else {
            "SELECT * FROM Invoice WHERE shopId = ? AND status != 'CANCELLED' AND type = ? AND (billNumber LIKE ? OR customerName LIKE ? OR customerPhone LIKE ?) ORDER BY date DESC LIMIT ?"
        }
        
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, shopId)
            // This branch must mirror the SQL choice above: without a type the three LIKE
            // placeholders are 2 to 4 and LIMIT is 5; with a type, type takes slot 2 and every
            // later slot shifts by one.
            if (type.isNullOrBlank()) {
                stmt.setString(2, likePattern)
                stmt.setString(3, likePattern)
                stmt.setString(4, likePattern)
                stmt.setInt(5, limit)
            } else {
                stmt.setString(2, type)
                stmt.setString(3, likePattern)
                stmt.setString(4, likePattern)
                stmt.setString(5, likePattern)
                stmt.setInt(6, limit)
            }
            
            val rs = stmt.executeQuery()
            // Rows arrive ordered by date descending, so the list keeps that order.
            while (rs.next()) {
                // NULL text columns fall back to FLAT, CASH, PAID, BILL or an empty string,
                // numeric getters give 0 for NULL, and isShareActive is true only for a stored 1.
                resultList.add(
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
    // Empty when no row matches.
    resultList
}
