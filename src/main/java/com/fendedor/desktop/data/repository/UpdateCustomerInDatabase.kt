/*
 * Overwrites the name, phone, address, GSTIN and email of the Customer row whose id matches, on
 * the IO dispatcher, closing the connection and statement afterwards.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateCustomerDb(customer: Customer): Boolean = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement(
            """
            UPDATE Customer 
            SET name = ?, phone = ?, address = ?, gstin = ?, email = ?
            WHERE id = ?;
        """.trimIndent()
        ).use { stmt ->
            stmt.setString(1, customer.name)
            stmt.setString(2, customer.phone)
            stmt.setString(3, customer.address)
            stmt.setString(4, customer.gstin)
            stmt.setString(5, customer.email)
            // id is bound last because its WHERE placeholder comes after the five SET values.
            stmt.setInt(6, customer.id)
            // False when no row has this id, since no row is inserted.
            stmt.executeUpdate() > 0
        }
    }
}
