/*
 * Adds one owner capital entry for a shop on the IO dispatcher and returns it as an
 * OwnerCapitalRecord. The database assigns the id, which is read back from the generated keys.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addCapitalRecordDb(shopId: Int, amount: Double, type: String, paymentMode: String, notes: String, createdBy: String): OwnerCapitalRecord = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        val stmt = conn.prepareStatement(
            """
            INSERT INTO OwnerCapital (shopId, amount, type, date, paymentMode, notes, createdBy)
            VALUES (?, ?, ?, ?, ?, ?, ?);
            """.trimIndent(),
            Statement.RETURN_GENERATED_KEYS
        )
        // One timestamp is used for both the stored date and the returned record.
        val now = System.currentTimeMillis()
        stmt.setInt(1, shopId)
        stmt.setDouble(2, amount)
        stmt.setString(3, type)
        stmt.setLong(4, now)
        stmt.setString(5, paymentMode)
        stmt.setString(6, notes)
        stmt.setString(7, createdBy)
        stmt.executeUpdate()
        
        val keys = stmt.generatedKeys
        // If no generated key comes back, the returned record carries id 0 rather than failing.
        val newId = if (keys.next()) keys.getInt(1) else 0
        OwnerCapitalRecord(newId, shopId, amount, type, now, paymentMode, notes, createdBy)
    }
}
