package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reverses an invoice's stock and khata effects and marks it CANCELLED in one transaction; returns
 * false when no Invoice row has invoiceId or the invoice is already CANCELLED.
 */
internal suspend fun DesktopRepository.cancelInvoiceDb(invoiceId: Int, reason: String): Boolean {
    return withContext(Dispatchers.IO) {
        DesktopDatabase.getConnection().use { db ->
            db.autoCommit = false
            // Any failure rolls back every stock, khata and balance change made so far, then
            // rethrows.
            try {
                // Fetch the invoice details needed to reverse its effects
                var customerId = 0
                // Defaults stay in place when the invoice row is missing, so customer steps are
                // skipped and stock is restored as for a sale.
                var balanceDue = 0.0
                var type = "BILL"
                var termsNotes = ""
                var status = ""

                db.prepareStatement("SELECT customerId, balanceDue, type, termsNotes, status FROM Invoice WHERE id = ?").use { stmt ->
                    stmt.setInt(1, invoiceId)
                    val rs = stmt.executeQuery()
                    if (rs.next()) {
                        customerId = rs.getInt("customerId")
                        balanceDue = rs.getDouble("balanceDue")
                        type = rs.getString("type") ?: "BILL"
                        termsNotes = rs.getString("termsNotes") ?: ""
                        status = rs.getString("status") ?: ""
                    }
                }
                // A bill already cancelled has had its effects reversed once; it is left as it is.
                if (status == "CANCELLED") return@withContext false

                // ── 1. REVERSE ALL STOCK ENTRIES (all invoice types) ────────────
                val itemList = mutableListOf<Pair<Int, Double>>()
                db.prepareStatement(
                    "SELECT productId, quantity FROM InvoiceItem WHERE invoiceId = ? AND itemType = 'PRODUCT'"
                ).use { stmt ->
                    stmt.setInt(1, invoiceId)
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        itemList.add(Pair(rs.getInt("productId"), rs.getDouble("quantity")))
                    }
                }

                // PURCHASE / SALE_RETURN / RETURN added stock — must be deducted back on cancel
                // All other types removed stock — must be restored on cancel
                val isStockAdded = type == "PURCHASE" || type == "SALE_RETURN" || type == "RETURN"

                // Rows with productId 0 or below have no Product row to adjust and are skipped.
                for ((productId, quantity) in itemList) {
                    if (productId > 0) {
                        // The MAX(0, …) clamp means cancelling can't drive stock negative; e.g.
                        // stock 3 with quantity 5 on a PURCHASE ends at 0, not -2.
                        val sql = if (isStockAdded) {
                            // Was added → reverse by subtracting
                            "UPDATE Product SET currentStock = MAX(0, currentStock - ?) WHERE id = ?"
                        } else {
                            // Was removed → reverse by adding back
                            "UPDATE Product SET currentStock = MAX(0, currentStock + ?) WHERE id = ?"
                        }
                        db.prepareStatement(sql).use { stmt ->
                            stmt.setDouble(1, quantity)
                            stmt.setInt(2, productId)
                            stmt.executeUpdate()
                        }
                    }
                }

                // ── 2. REVERSE CUSTOMER BALANCE + KHATA ─────────────────────────
                if (customerId > 0) {
                    // Delete ALL khata transactions linked to this invoice
                    db.prepareStatement(
                        "DELETE FROM KhataTransaction WHERE invoiceId = ?"
                    ).use { stmt ->
                        stmt.setInt(1, invoiceId)
                        // Removes every khata entry for this invoice, whatever the balanceDue.
                        stmt.executeUpdate()
                    }

                    // Reverse customer balance based on type
                    if (balanceDue > 0) {
                        // Stock-adding types raise the balance by balanceDue; all others lower it
                        val balanceChange = if (isStockAdded) balanceDue else -balanceDue
                        // Example: a BILL with balanceDue 250 lowers khataBalance by 250; a
                        // PURCHASE with 250 raises it by 250.
                        db.prepareStatement(
                            "UPDATE Customer SET khataBalance = khataBalance + ? WHERE id = ?"
                        ).use { stmt ->
                            stmt.setDouble(1, balanceChange)
                            stmt.setInt(2, customerId)
                            stmt.executeUpdate()
                        }
                    }
                }

                // ── 3. MARK AS CANCELLED ────────────────────────────────────────
                val newNotes = if (reason.isNotBlank()) {
                    // The reason is appended after existing notes, e.g. "Net 30 [CANCELLED:
                    // damaged]"; a blank reason leaves notes unchanged.
                    if (termsNotes.isNotBlank()) "$termsNotes [CANCELLED: $reason]"
                    else "[CANCELLED: $reason]"
                } else termsNotes

                val updated = db.prepareStatement(
                    "UPDATE Invoice SET status = 'CANCELLED', termsNotes = ? WHERE id = ?"
                ).use { stmt ->
                    stmt.setString(1, newNotes)
                    stmt.setInt(2, invoiceId)
                    stmt.executeUpdate() > 0
                }

                // Commit only after all three steps, so a partly reversed invoice is never saved.
                db.commit()
                updated
            } catch (e: Exception) {
                db.rollback()
                throw e
            } finally {
                // Restores autocommit before the connection is closed by use, on both success and
                // failure.
                db.autoCommit = true
            }
        }
    }
}
