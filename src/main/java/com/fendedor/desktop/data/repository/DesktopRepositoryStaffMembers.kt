/*
 * Loads every staff member of one shop in name order on the IO dispatcher. Each result row is
 * mapped to a StaffMember, and fixed defaults take the place of null text columns.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.StaffMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DesktopRepository.getStaffMembersDb(shopId: Int): List<StaffMember> = withContext(Dispatchers.IO) {
    val list = mutableListOf<StaffMember>()
    DesktopDatabase.getConnection().use { conn ->
        conn.prepareStatement("SELECT * FROM StaffMember WHERE shopId = ? ORDER BY name ASC").use { stmt ->
            stmt.setInt(1, shopId)
            val rs = stmt.executeQuery()
            // JDBC returns 0 for a NULL numeric column, so a missing salary reads as 0.0. isActive
            // is true only when it is stored as exactly 1.
            while (rs.next()) {
                list.add(
                    StaffMember(
                        id = rs.getInt("id"),
                        shopId = rs.getInt("shopId"),
                        name = rs.getString("name"),
                        phone = rs.getString("phone") ?: "",
                        role = rs.getString("role") ?: "BILLING_OPERATOR",
                        passcodePin = rs.getString("passcodePin") ?: "1234",
                        permissions = rs.getString("permissions") ?: "CREATE_BILL",
                        salary = rs.getDouble("salary"),
                        salaryType = rs.getString("salaryType") ?: "MONTHLY",
                        isActive = rs.getInt("isActive") == 1,
                        createdAt = rs.getLong("createdAt")
                    )
                )
            }
        }
    }
    list
}
