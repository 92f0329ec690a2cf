package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All steps run in one transaction: stock, khata and row deletes either all commit or all roll
 * back.
 */
suspend fun deleteInvoiceDb(invoiceId: Int, restoreStock: Boolean): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.autoCommit = false
        try {
            // Step 0: Fetch invoice before deletion
            var customerId = 0
            var balanceDue = 0.0
            var type = "BILL"
            // A cancelled bill's stock and khata were reversed by the cancel, so only its rows go.
            var cancelled = false

            conn.prepareStatement("SELECT customerId, balanceDue, type, status FROM Invoice WHERE id = ?").use { stmt ->
                stmt.setInt(1, invoiceId)
                val rs = stmt.executeQuery()
                if (rs.next()) {
                    customerId = rs.getInt("customerId")
                    balanceDue = rs.getDouble("balanceDue")
                    type = rs.getString("type") ?: "BILL"
                    cancelled = rs.getString("status") == "CANCELLED"
                }
            }

            // Step 1: Restore stock
            if (restoreStock && !cancelled) {
                val items = mutableListOf<Pair<Int, Double>>()
                conn.prepareStatement("SELECT productId, quantity FROM InvoiceItem WHERE invoiceId = ? AND itemType = 'PRODUCT'").use { stmt ->
                    stmt.setInt(1, invoiceId)
                    val rs = stmt.executeQuery()
                    while (rs.next()) {
                        items.add(rs.getInt("productId") to rs.getDouble("quantity"))
                    }
                }

                // PURCHASE / SALE_RETURN / RETURN added stock, so deleting it means stock goes DOWN (-).
                // For any other type, deleting it means stock goes UP (+).
                val isStockAdded = type == "PURCHASE" || type == "SALE_RETURN" || type == "RETURN"
                // The operator is spliced into the SQL text, but it can only be "+" or "-", never
                // caller input.
                val stockOp = if (isStockAdded) "-" else "+"

                for ((productId, qty) in items) {
                    // Lines with productId 0 or less, for example a missing product, are skipped.
                    if (productId > 0) {
                        // MAX(0, ...) clamps at zero: stock 3 minus a purchase quantity of 5 gives
                        // 0, not -2.
                        conn.prepareStatement("UPDATE Product SET currentStock = MAX(0, currentStock $stockOp ?) WHERE id = ?").use { stmt ->
                            stmt.setDouble(1, qty)
                            stmt.setInt(2, productId)
                            stmt.executeUpdate()
                        }
                    }
                }
            }

            // Step 2: Reverse Khata Balance
            if (customerId > 0 && !cancelled) {
                // Remove KhataTransaction linked to this invoice
                conn.prepareStatement("DELETE FROM KhataTransaction WHERE invoiceId = ?").use { stmt ->
                    stmt.setInt(1, invoiceId)
                    stmt.executeUpdate()
                }

                // Adjust customer's khataBalance
                if (balanceDue > 0) {
                    // A PURCHASE's or sales return's due amount is added back to the balance;
                    // for any other type it is taken off the balance.
                    val balDelta = if (type == "PURCHASE" || type == "SALE_RETURN" || type == "RETURN") balanceDue else -balanceDue

                    // Example: a BILL with 250.0 due lowers the balance by 250.0; a PURCHASE
                    // raises it by 250.0.
                    conn.prepareStatement("UPDATE Customer SET khataBalance = khataBalance + ? WHERE id = ?").use { stmt ->
                        stmt.setDouble(1, balDelta)
                        stmt.setInt(2, customerId)
                        stmt.executeUpdate()
                    }
                }
            }

            // Step 3: Delete InvoiceItems
            conn.prepareStatement("DELETE FROM InvoiceItem WHERE invoiceId = ?").use { stmt ->
                stmt.setInt(1, invoiceId)
                // Items go before the invoice row, and after step 1 has read them for stock
                // restore.
                stmt.executeUpdate()
            }

            // Step 4: Delete Invoice
            val deleted = conn.prepareStatement("DELETE FROM Invoice WHERE id = ?").use { stmt ->
                stmt.setInt(1, invoiceId)
                stmt.executeUpdate() > 0
            }
            conn.commit()
            deleted
        } catch (e: Exception) {
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = true
        }
    }
}
