/*
 * Saves a staff member on the IO dispatcher. A positive id updates that row in place. Any other id
 * inserts a new row and returns a copy carrying the generated id. Callers can pass the result back
 * in later to update the same row.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.StaffMember
import java.sql.Statement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addOrUpdateStaffDb(staff: StaffMember): StaffMember = withContext(Dispatchers.IO) {
    DesktopDatabase.connection.use { conn ->
        if (staff.id > 0) {
            // shopId and createdAt are not in the SET list, so an update keeps their stored
            // values.
            conn.prepareStatement(
                """
                UPDATE StaffMember 
                SET name = ?, phone = ?, role = ?, passcodePin = ?, permissions = ?, salary = ?, salaryType = ?, isActive = ?
                WHERE id = ?;
                """.trimIndent()
            ).use { stmt ->
                stmt.setString(1, staff.name)
                stmt.setString(2, staff.phone)
                stmt.setString(3, staff.role)
                stmt.setString(4, staff.passcodePin)
                stmt.setString(5, staff.permissions)
                stmt.setDouble(6, staff.salary)
                stmt.setString(7, staff.salaryType)
                // The boolean is stored as the integer 1 or 0.
                stmt.setInt(8, if (staff.isActive) 1 else 0)
                stmt.setInt(9, staff.id)
                stmt.executeUpdate()
            }
            // The input is returned as given. The update's row count is not checked.
            staff
        } else {
            val stmt = conn.prepareStatement(
                """
                INSERT INTO StaffMember (shopId, name, phone, role, passcodePin, permissions, salary, salaryType, isActive, createdAt)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """.trimIndent(),
                Statement.RETURN_GENERATED_KEYS
            )
            stmt.setInt(1, staff.shopId)
            stmt.setString(2, staff.name)
            stmt.setString(3, staff.phone)
            stmt.setString(4, staff.role)
            stmt.setString(5, staff.passcodePin)
            stmt.setString(6, staff.permissions)
            stmt.setDouble(7, staff.salary)
            stmt.setString(8, staff.salaryType)
            stmt.setInt(9, if (staff.isActive) 1 else 0)
            // createdAt is written only here, on insert, as epoch milliseconds.
            stmt.setLong(10, System.currentTimeMillis())
            stmt.executeUpdate()

            val generatedKeys = stmt.generatedKeys
            // If no key comes back, id stays 0. A later save of that copy would take the insert
            // branch again.
            val newId = if (generatedKeys.next()) generatedKeys.getInt(1) else 0
            staff.copy(id = newId)
        }
    }
}
