/*
 * Inserts a GST payment row and returns the given payment copied with the database-generated id,
 * or with id 0 if no key comes back.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.GstPayment
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.recordGstPaymentDb(payment: GstPayment): GstPayment = withContext(Dispatchers.IO) {
    DesktopDatabase.getConnection().use { conn ->
        val stmt = conn.prepareStatement(
            """
            INSERT INTO GstPayment (shopId, amount, date, period, referenceNo, notes)
            VALUES (?, ?, ?, ?, ?, ?);
            """.trimIndent(),
            Statement.RETURN_GENERATED_KEYS
        )
        // Parameter indexes follow the column order of the INSERT list, so reordering one requires
        // reordering the other.
        stmt.setInt(1, payment.shopId)
        stmt.setDouble(2, payment.amount)
        stmt.setLong(3, payment.date)
        stmt.setString(4, payment.period)
        stmt.setString(5, payment.referenceNo)
        stmt.setString(6, payment.notes)
        stmt.executeUpdate()
        
        val rs = stmt.generatedKeys
        // 0 is the fallback when the result set of generated keys is empty.
        val newId = if (rs.next()) rs.getInt(1) else 0
        payment.copy(id = newId)
    }
}
