/*
 * Loads a customer's ledger entries, newest first, and backfills entries for their non-cancelled
 * invoices that no ledger row links to yet. The first query reads the existing rows and notes
 * which invoice ids they already reference. The second query scans the invoices, skips the linked
 * ones, and builds a ledger entry for each of the rest. Its type and description come from the
 * payment mode and the invoice type. Each built entry is then inserted on the same connection and
 * added to the result. The combined list is sorted by date again at the end.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.KhataTransaction
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * withContext(Dispatchers.IO) runs the blocking JDBC calls off the caller's thread, and the
 * block's last expression, the sorted list, is the return value.
 */
suspend fun DesktopRepository.getTransactionsForCustomerDb(customerId: Int): List<KhataTransaction> = withContext(Dispatchers.IO) {
    val list = mutableListOf<KhataTransaction>()
    // Invoice ids that already have a ledger row; the invoice scan skips these, so an invoice gets
    // at most one backfilled row per call.
    val existingInvoiceIds = mutableSetOf<Int>()
    
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("SELECT * FROM KhataTransaction WHERE customerId = ? ORDER BY date DESC").use { stmt ->
            stmt.setInt(1, customerId)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // getInt returns 0 for SQL NULL, so wasNull tells a real null apart; null and
                // non-positive ids are never added to the linked set.
                val invoiceId = rs.getInt("invoiceId").let { if (rs.wasNull()) null else it }
                if (invoiceId != null && invoiceId > 0) {
                    existingInvoiceIds.add(invoiceId)
                }
                
                list.add(
                    KhataTransaction(
                        id = rs.getInt("id"),
                        shopId = rs.getInt("shopId"),
                        customerId = rs.getInt("customerId"),
                        date = rs.getLong("date"),
                        type = rs.getString("type"),
                        amount = rs.getDouble("amount"),
                        description = rs.getString("description") ?: "",
                        invoiceId = invoiceId
                    )
                )
            }
        }
        
        // Find invoices that have no matching KhataTransaction yet
        val missingInvoices = mutableListOf<KhataTransaction>()
        
        // Cancelled invoices are filtered out here, so they are never backfilled into the ledger.
        conn.prepareStatement("SELECT id, shopId, customerId, date, grandTotal, paymentMode, billNumber, type FROM Invoice WHERE customerId = ? AND status != 'CANCELLED' ORDER BY date DESC").use { stmt ->
            stmt.setInt(1, customerId)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                val invId = rs.getInt("id")
                if (invId !in existingInvoiceIds) {
                    val payMode = rs.getString("paymentMode") ?: "CASH"
                    val billNum = rs.getString("billNumber") ?: ""
                    val gTotal = rs.getDouble("grandTotal")
                    val invDate = rs.getLong("date")
                    val sId = rs.getInt("shopId")
                    val invType = rs.getString("type") ?: "BILL"
                    
                    // With CREDIT, returns and purchases become JAMA and everything else UDHAAR,
                    // so a credit PURCHASE_RETURN falls to UDHAAR; without credit, only returns
                    // become RETURN, so a cash PURCHASE becomes INVOICE.
                    val isCredit = payMode == "CREDIT"
                    val transactionType = if (isCredit) {
                        when (invType) {
                            "SALE_RETURN", "RETURN", "PURCHASE" -> "JAMA"
                            else -> "UDHAAR"
                        }
                    } else {
                        if (invType == "SALE_RETURN" || invType == "RETURN") "RETURN" else "INVOICE"
                    }
                    
                    // Description based on invoice type and payment mode
                    val desc = when (invType) {
                        "SALE_RETURN", "RETURN" -> {
                            if (isCredit) "Credit Note #$billNum (Return)" 
                            else "Credit Note #$billNum Return (Refunded - $payMode)"
                        }
                        "PURCHASE" -> {
                            if (isCredit) "Bill #$billNum Purchase (Credit)" 
                            else "Bill #$billNum Purchase (Paid - $payMode)"
                        }
                        "PURCHASE_RETURN" -> {
                            if (isCredit) "Debit Note #$billNum (Return)" 
                            else "Debit Note #$billNum Return ($payMode)"
                        }
                        else -> {
                            if (isCredit) "Invoice #$billNum Sale on Credit" 
                            else "Invoice #$billNum Sale (Paid - $payMode)"
                        }
                    }
                    
                    missingInvoices.add(
                        KhataTransaction(
                            id = -invId,
                            shopId = sId,
                            customerId = customerId,
                            date = invDate,
                            type = transactionType,
                            amount = gTotal,
                            description = desc,
                            invoiceId = invId
                        )
                    )
                }
            }
        }
        
        // Auto-populate the missing invoices into the KhataTransaction table
        for (m in missingInvoices) {
            // Each insert has its own try, so one failure does not stop the others; the failed
            // entry is still returned with its negative id.
            try {
                conn.prepareStatement(
                    "INSERT INTO KhataTransaction (shopId, customerId, date, type, amount, description, invoiceId) VALUES (?, ?, ?, ?, ?, ?, ?);",
                    Statement.RETURN_GENERATED_KEYS
                ).use { ins ->
                    ins.setInt(1, m.shopId)
                    ins.setInt(2, m.customerId)
                    ins.setLong(3, m.date)
                    ins.setString(4, m.type)
                    ins.setDouble(5, m.amount)
                    ins.setString(6, m.description)
                    ins.setInt(7, m.invoiceId ?: 0)
                    ins.executeUpdate()
                    
                    val rs = ins.generatedKeys
                    // Falls back to the negative placeholder id when the driver returns no
                    // generated key.
                    val newId = if (rs.next()) rs.getInt(1) else m.id
                    list.add(m.copy(id = newId))
                }
            } catch (e: Exception) {
                list.add(m)
            }
        }
    }
    // Backfilled entries were appended after the date-ordered rows, so this sort merges both
    // groups by date, newest first.
    list.sortedByDescending { it.date }
}
