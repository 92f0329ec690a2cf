package com.fendedor.desktop.data.model

/**
 * Without explicit values, a new member gets billing-only permissions, shop 1 and PIN "1234";
 * createdAt is taken when the object is built.
 */
data class StaffMember(
    val id: Int = 0,
    val shopId: Int = 1,
    val name: String,
    val phone: String = "",
    val role: String = "BILLING_OPERATOR",
    val passcodePin: String = "1234",
    val permissions: String = "CREATE_BILL", // comma separated: "ALL", "CREATE_BILL", "MANAGE_CUSTOMERS", "MANAGE_PRODUCTS", "VIEW_REPORTS", "MANAGE_EXPENSES", "STOCK_TRANSFER", "OWNER_CAPITAL", "MANAGE_STAFF", "MANAGE_SETTINGS"
    val salary: Double = 0.0,
    val salaryType: String = "MONTHLY",
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
