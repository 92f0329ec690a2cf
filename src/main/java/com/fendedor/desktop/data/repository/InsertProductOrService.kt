/*
 * Inserts a product or service row for the given Product on the IO dispatcher. All its fields go
 * into one INSERT, and the row id comes back from the generated keys. The return value is a copy
 * of the input carrying that id, so the caller's own object is left untouched.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Product
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addProductOrServiceDb(product: Product): Product = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        val stmt = conn.prepareStatement(
            """
            INSERT INTO Product (
                shopId, name, rate, purchasePrice, taxPercentage, sku, hsnCode, currentStock, 
                unit, type, sacCode, category, hourlyRate, dailyRate, estimatedTime, durationUnit, assignedStaff, isActive
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
            """.trimIndent(),
            Statement.RETURN_GENERATED_KEYS
        )
        
        // Each index must match its column's place in the list above. Adding a column means adding
        // a placeholder and keeping these numbers in step.
        stmt.setInt(1, product.shopId)
        stmt.setString(2, product.name)
        stmt.setDouble(3, product.rate)
        stmt.setDouble(4, product.purchasePrice)
        stmt.setDouble(5, product.taxPercentage)
        stmt.setString(6, product.sku)
        stmt.setString(7, product.hsnCode)
        stmt.setDouble(8, product.currentStock)
        stmt.setString(9, product.unit)
        stmt.setString(10, product.type)
        stmt.setString(11, product.sacCode)
        stmt.setString(12, product.category)
        stmt.setDouble(13, product.hourlyRate)
        stmt.setDouble(14, product.dailyRate)
        stmt.setDouble(15, product.estimatedTime)
        stmt.setString(16, product.durationUnit)
        stmt.setString(17, product.assignedStaff)
        // The boolean is stored as the integer 1 or 0.
        stmt.setInt(18, if (product.isActive) 1 else 0)
        stmt.executeUpdate()

        val generatedKeys = stmt.generatedKeys
        // If no key is returned, the copy gets id 0.
        val newId = if (generatedKeys.next()) generatedKeys.getInt(1) else 0
        product.copy(id = newId)
    }
}
