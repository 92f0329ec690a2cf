/*
 * Reads a shop's customers into a list, ordered by name. When the query text is blank it runs an
 * unfiltered query; otherwise it runs a substring search over name or phone.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Customer

/**
 * Lists a shop's customers by name, filtered by name or phone when a query is given.
 */
suspend fun getCustomersDb(query: String, shopId: Int): List<Customer> {
    val customers = mutableListOf<Customer>()
    DesktopDatabase.connection.use { conn ->
        val sql = if (query.isBlank()) {
            "SELECT * FROM Customer WHERE shopId = ? ORDER BY name ASC"
        } else {
            "SELECT * FROM Customer WHERE shopId = ? AND (name LIKE ? OR phone LIKE ?) ORDER BY name ASC"
        }
        conn.prepareStatement(sql).use { stmt ->
            stmt.setInt(1, shopId)
            // Parameters 2 and 3 exist only in the filtered SQL, so this check must match the
            // isBlank choice above. A query "ram" becomes "%ram%" for both name and phone, and any
            // % or _ typed by the user also acts as a LIKE wildcard.
            if (query.isNotBlank()) {
                val q = "%$query%"
                stmt.setString(2, q)
                stmt.setString(3, q)
            }
            val rs = stmt.executeQuery()
            while (rs.next()) {
                customers.add(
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
                )
            }
        }
    }
    // An empty list comes back when the shop has no matching customers.
    return customers
}
