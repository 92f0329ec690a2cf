/*
 * Maps a staff member's comma-separated permissions string to named authorities and checks it.
 * hasPermission tests one key against that string, and getAuthoritiesList expands it to a key
 * list. In both, the ALL token stands for every entry of ALL_DEFINITIONS.
 */
package com.fendedor.desktop.data.model

object StaffAuthorities {
    data class AuthorityDef(val key: String, val label: String, val shortLabel: String, val description: String)

    /**
     * Wildcard token: a permissions string containing it grants every authority, and it has no
     * entry of its own in ALL_DEFINITIONS.
     */
    const val ALL = "ALL"
    const val CREATE_BILL = "CREATE_BILL"
    const val MANAGE_CUSTOMERS = "MANAGE_CUSTOMERS"
    const val MANAGE_PRODUCTS = "MANAGE_PRODUCTS"
    const val VIEW_REPORTS = "VIEW_REPORTS"
    const val MANAGE_EXPENSES = "MANAGE_EXPENSES"
    const val STOCK_TRANSFER = "STOCK_TRANSFER"
    const val OWNER_CAPITAL = "OWNER_CAPITAL"
    const val MANAGE_STAFF = "MANAGE_STAFF"
    const val MANAGE_SETTINGS = "MANAGE_SETTINGS"

    val ALL_DEFINITIONS = listOf(
        AuthorityDef(CREATE_BILL, "Billing & POS", "Billing", "Create invoices, sales bills, and credit/debit notes"),
        AuthorityDef(MANAGE_CUSTOMERS, "Khata & Customer Ledger", "Khata", "Access customer records, credit ledger, and payments"),
        AuthorityDef(MANAGE_PRODUCTS, "Inventory & Products", "Inventory", "Add/edit items, manage stock counts and pricing"),
        AuthorityDef(VIEW_REPORTS, "Financial Reports", "Reports", "View sales reports, GST metrics, and profit & loss"),
        AuthorityDef(MANAGE_EXPENSES, "Store Expenses", "Expenses", "Record and manage daily shop expenses"),
        AuthorityDef(STOCK_TRANSFER, "Stock Movement", "Transfer", "Transfer stock between shops and godowns"),
        AuthorityDef(OWNER_CAPITAL, "Owner Capital & Equity", "Capital", "View owner equity, investments and withdrawals"),
        AuthorityDef(MANAGE_STAFF, "Staff Management", "Staff", "Manage employee accounts, salaries, and PIN codes"),
        AuthorityDef(MANAGE_SETTINGS, "Store Settings & Backup", "Settings", "Store profile, print templates, and database backup")
    )

    fun hasPermission(permissionsStr: String, authority: String): Boolean {
        if (permissionsStr.isBlank()) return false
        // Tokens are trimmed and upper-cased before matching, so " create_bill, view_reports"
        // grants VIEW_REPORTS; a blank string grants nothing.
        val perms = permissionsStr.split(",").map { it.trim().uppercase() }
        return perms.contains(ALL) || perms.contains(authority.uppercase())
    }

    fun getAuthoritiesList(permissionsStr: String): List<String> {
        if (permissionsStr.isBlank()) return emptyList()
        val perms = permissionsStr.split(",").map { it.trim().uppercase() }
        // Without ALL, the parsed tokens are returned as given, including unknown keys,
        // duplicates, and empty tokens from stray commas such as "A,,B".
        return if (perms.contains(ALL)) ALL_DEFINITIONS.map { it.key } else perms
    }
}
