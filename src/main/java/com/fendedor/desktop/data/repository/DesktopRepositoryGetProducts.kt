/*
 * Searches one shop's products on the IO dispatcher. Optional search and type clauses are appended
 * to the SQL, the parameters are bound in that same order, and the rows come back sorted by name.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getProductsDb(
    query: String,
    typeFilter: String, // "PRODUCT", "SERVICE", "LOW_STOCK"; anything else matches all types
    shopId: Int
): List<Product> = withContext(Dispatchers.IO) {
    val result = mutableListOf<Product>()
    DesktopDatabase.connection.use { conn ->
        val baseQuery = StringBuilder("SELECT * FROM Product WHERE shopId = ? ")

        if (query.isNotBlank()) {
            baseQuery.append("AND (name LIKE ? OR sku LIKE ? OR sacCode LIKE ?) ")
        }

        when (typeFilter.uppercase()) {
            "PRODUCT" -> baseQuery.append("AND type = 'PRODUCT' ")
            "SERVICE" -> baseQuery.append("AND type = 'SERVICE' ")
            "LOW_STOCK" -> baseQuery.append("AND type = 'PRODUCT' AND currentStock <= 5.0 ")
        }

        baseQuery.append("ORDER BY name ASC")

        conn.prepareStatement(baseQuery.toString()).use { stmt ->
            var paramIdx = 1
            stmt.setInt(paramIdx++, shopId)
            // This check must match the one that added the LIKE placeholders, or the bound indices
            // would not line up with the SQL.
            if (query.isNotBlank()) {
                // For "tea" the pattern is "%tea%", which matches the text anywhere in name, sku
                // or sacCode.
                val pattern = "%$query%"
                stmt.setString(paramIdx++, pattern)
                stmt.setString(paramIdx++, pattern)
                stmt.setString(paramIdx++, pattern)
            }

            val rs = stmt.executeQuery()
            while (rs.next()) {
                result.add(rs.mapProduct())
            }
        }
    }
    result
}
