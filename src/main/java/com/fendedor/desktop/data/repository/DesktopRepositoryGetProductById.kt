/*
 * Looks up one product by its id on the IO dispatcher, binding the id as a parameter and mapping
 * the first matching row with mapProduct.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getProductByIdDb(id: Int): Product? = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        val sql = "SELECT * FROM Product WHERE id = ? LIMIT 1"
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, id)
            val rs = stmt.executeQuery()
            // No matching row gives null rather than an exception.
            if (rs.next()) rs.mapProduct() else null
        }
    }
}
