package com.fendedor.desktop.ui

/**
 * The shortcutDesc text is shown as given; an empty string means the target has no shortcut.
 */
enum class DesktopNavTarget(val title: String, val shortcutDesc: String) {
    DASHBOARD("Dashboard", "Alt+1"),
    /**
     * F2 through F6 here line up with the function-key entries in DesktopShortcutsList.
     */
    BILLING("Billing & POS", "F2"),
    KHATA("Customer Ledger", "F3"),
    PRODUCTS("Inventory & Stock", "F4"),
    REPORTS("Reports & Financials", "F5"),
    EXPENSES("Daily Expenses", "F6"),
    STOCK_TRANSFER("Stock Transfer", "Alt+4"),
    OWNER_CAPITAL("Owner Capital", "Alt+C"),
    STAFF("Staff Management", "Alt+2"),
    SHOPS("Multi-Shop Setup", "Alt+3"),
    SETTINGS("Settings", ""),
    VISITING_CARD("Visiting Card", "")
}
