/*
 * Moves a quantity of one product from a source shop to a destination shop as a single database
 * transaction on the IO dispatcher. It checks the source stock and deducts from it. It then either
 * adds the quantity to a matching destination product or inserts a copy of the product holding the
 * moved quantity, and finally writes a numbered StockTransfer log row. A failed check or any
 * exception rolls everything back and yields false; only a full pass commits and yields true.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun executeStockTransferDb(
    fromShopId: Int,
    toShopId: Int,
    quantity: Double,
    product: Product,
    fromShopName: String,
    toShopName: String,
    notes: String,
    transferBy: String
): Boolean = withContext(Dispatchers.IO) {
    // Rejects a transfer to the same shop, or of a zero or negative quantity, before any
    // connection is opened.
    if (fromShopId == toShopId || quantity <= 0) return@withContext false

    // With auto-commit off, the deduction, the destination change and the log row become visible
    // together at commit, or are all undone by rollback.
    DesktopDatabase.getConnection().use { conn ->
        conn.autoCommit = false
        try {
            // 1. Verify stock available in Source
            var currentSourceStock = 0.0
            var productExistsInSource = false
            conn.prepareStatement("SELECT currentStock FROM Product WHERE id = ? AND shopId = ?").use { checkStockStmt ->
                checkStockStmt.setInt(1, product.id)
                checkStockStmt.setInt(2, fromShopId)
                val rs = checkStockStmt.executeQuery()
                if (rs.next()) {
                    productExistsInSource = true
                    currentSourceStock = rs.getDouble(1)
                }
            }
            // A missing source row or too little stock aborts the transfer; for example, stock 3.0
            // with quantity 5.0 rolls back and returns false.
            if (!productExistsInSource || currentSourceStock < quantity) {
                conn.rollback()
                return@withContext false
            }

            // 2. Deduct stock from Source
            conn.prepareStatement("UPDATE Product SET currentStock = currentStock - ? WHERE id = ?").use { deductStmt ->
                deductStmt.setDouble(1, quantity)
                deductStmt.setInt(2, product.id)
                deductStmt.executeUpdate()
            }

            // 3. Find matching product in Destination shop by Name or SKU
            var destProductId: Int = 0
            // Matches by case-insensitive name, or by exact SKU when that SKU is not empty, so
            // rows with an empty SKU are matched only by name; if several rows match, LIMIT 1
            // takes one.
            conn.prepareStatement("SELECT id FROM Product WHERE shopId = ? AND (LOWER(name) = LOWER(?) OR (sku != '' AND sku = ?)) LIMIT 1").use { destSearchStmt ->
                destSearchStmt.setInt(1, toShopId)
                destSearchStmt.setString(2, product.name)
                destSearchStmt.setString(3, product.sku)
                val destRs = destSearchStmt.executeQuery()
                if (destRs.next()) {
                    destProductId = destRs.getInt(1)
                }
            }

            // destProductId stays 0 when no row was found, so this branch relies on real ids being
            // positive.
            if (destProductId > 0) {
                // Add stock to existing destination product
                conn.prepareStatement("UPDATE Product SET currentStock = currentStock + ? WHERE id = ?").use { addStmt ->
                    addStmt.setDouble(1, quantity)
                    addStmt.setInt(2, destProductId)
                    addStmt.executeUpdate()
                }
            } else {
                // Product doesn't exist in Destination shop -> Auto-register it!
                conn.prepareStatement("""
                    INSERT INTO Product (
                        shopId, name, rate, purchasePrice, taxPercentage, sku, hsnCode,
                        currentStock, unit, type, sacCode, category, isActive
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)
                """.trimIndent()).use { insertStmt ->
                    insertStmt.setInt(1, toShopId)
                    insertStmt.setString(2, product.name)
                    insertStmt.setDouble(3, product.rate)
                    insertStmt.setDouble(4, product.purchasePrice)
                    insertStmt.setDouble(5, product.taxPercentage)
                    insertStmt.setString(6, product.sku)
                    insertStmt.setString(7, product.hsnCode)
                    insertStmt.setDouble(8, quantity)
                    insertStmt.setString(9, product.unit)
                    insertStmt.setString(10, product.type)
                    insertStmt.setString(11, product.sacCode)
                    insertStmt.setString(12, product.category)
                    insertStmt.executeUpdate()
                }
            }

            // 4. Log Stock Transfer Record
            // Generate automatic transfer number like TRF-1001
            var nextNum: Int = 1001
            // The number is 1001 plus the count of existing StockTransfer rows; for example, 5
            // earlier transfers give TRF-1006.
            conn.prepareStatement("SELECT COUNT(*) FROM StockTransfer").use { countStmt ->
                val countRs = countStmt.executeQuery()
                if (countRs.next()) {
                    nextNum += countRs.getInt(1)
                }
            }
            val transferNum = "TRF-$nextNum"

            conn.prepareStatement("""
                INSERT INTO StockTransfer (
                    transferNumber, fromShopId, fromShopName, toShopId, toShopName,
                    productId, productName, quantity, unit, date, notes, transferBy
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()).use { logStmt ->
                logStmt.setString(1, transferNum)
                logStmt.setInt(2, fromShopId)
                logStmt.setString(3, fromShopName)
                logStmt.setInt(4, toShopId)
                logStmt.setString(5, toShopName)
                logStmt.setInt(6, product.id)
                logStmt.setString(7, product.name)
                logStmt.setDouble(8, quantity)
                logStmt.setString(9, product.unit)
                // The transfer date is stored as epoch milliseconds taken at the moment of
                // logging.
                logStmt.setLong(10, System.currentTimeMillis())
                logStmt.setString(11, notes)
                logStmt.setString(12, transferBy)
                logStmt.executeUpdate()
            }

            conn.commit()
            true
        } catch (e: Exception) {
            // Any exception undoes every step done so far; the stack trace is printed and the
            // caller only sees false.
            conn.rollback()
            e.printStackTrace()
            false
        } finally {
            // Auto-commit is restored on every exit path, including the early returns, before use
            // closes the connection.
            conn.autoCommit = true
        }
    }
}
