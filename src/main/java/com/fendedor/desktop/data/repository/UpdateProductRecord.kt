/*
 * Updates a stored Product row on the IO dispatcher by binding the product's fields, in column
 * order, to one parameterised UPDATE statement and reporting whether any row matched its id.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes every editable field of [product] to its row, matched by id.
 * Returns true when at least one row was updated.
 */
suspend fun DesktopRepository.updateProductDb(product: Product): Boolean = withContext(Dispatchers.IO) {
    // Both the connection and the statement are closed by use when their blocks end, even if
    // binding or executing throws.
    DesktopDatabase.connection.use { conn ->
        conn.prepareStatement(
            """
            UPDATE Product 
            SET name = ?, rate = ?, purchasePrice = ?, taxPercentage = ?, sku = ?, hsnCode = ?, 
                currentStock = ?, unit = ?, type = ?, sacCode = ?, category = ?, hourlyRate = ?, 
                dailyRate = ?, estimatedTime = ?, durationUnit = ?, assignedStaff = ?, isActive = ?
            WHERE id = ?;
            """.trimIndent()
        ).use { stmt ->
            stmt.setString(1, product.name)
            // Parameter indexes must follow the SET column order exactly, so adding a column means
            // renumbering every later index, including the id.
            stmt.setDouble(2, product.rate)
            stmt.setDouble(3, product.purchasePrice)
            stmt.setDouble(4, product.taxPercentage)
            stmt.setString(5, product.sku)
            stmt.setString(6, product.hsnCode)
            stmt.setDouble(7, product.currentStock)
            stmt.setString(8, product.unit)
            stmt.setString(9, product.type)
            stmt.setString(10, product.sacCode)
            stmt.setString(11, product.category)
            stmt.setDouble(12, product.hourlyRate)
            stmt.setDouble(13, product.dailyRate)
            stmt.setDouble(14, product.estimatedTime)
            stmt.setString(15, product.durationUnit)
            stmt.setString(16, product.assignedStaff)
            // The boolean is stored as an integer flag: true becomes 1 and false becomes 0.
            stmt.setInt(17, if (product.isActive) 1 else 0)
            stmt.setInt(18, product.id)
            // executeUpdate returns the affected row count, so an id with no matching row gives 0
            // and the function returns false.
            stmt.executeUpdate() > 0
        }
    }
}
