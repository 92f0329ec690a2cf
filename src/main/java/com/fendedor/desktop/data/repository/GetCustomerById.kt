/*
 * Looks up one Customer row by id with a parameterized query and maps its columns into a Customer,
 * or returns null.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Customer

/**
 * Returns the customer with the given id, or null when none exists.
 */
suspend fun getCustomerByIdDb(id: Int): Customer? {
    return DesktopDatabase.connection.use { conn ->
        conn.prepareStatement("SELECT * FROM Customer WHERE id = ?").use { stmt ->
            stmt.setInt(1, id)
            val rs = stmt.executeQuery()
            // Only the first row is read; null phone, address, gstin and email become empty
            // strings, and a null khataBalance reads as 0.0 through JDBC getDouble.
            if (rs.next()) {
                Customer(
                    id = rs.getInt("id"),
                    shopId = rs.getInt("shopId"),
                    name = rs.getString("name"),
                    phone = rs.getString("phone") ?: "",
                    address = rs.getString("address") ?: "",
                    gstin = rs.getString("gstin") ?: "",
                    khataBalance = rs.getDouble("khataBalance"),
                    email = rs.getString("email") ?: ""
                )
            } else {
                null
            }
        }
    }
}
