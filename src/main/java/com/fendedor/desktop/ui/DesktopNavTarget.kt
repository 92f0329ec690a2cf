/*
 * Lists the desktop app's navigation screens with their display titles and shortcut labels, and
 * maps each screen to the staff authority an operator needs to open it.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.StaffAuthorities

/**
 * An empty shortcutDesc, as for SETTINGS and VISITING_CARD, marks a screen listed without a
 * shortcut label.
 */
enum class DesktopNavTarget(val title: String, val shortcutDesc: String) {
    DASHBOARD("Dashboard", "Alt+1"),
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

/**
 * The staff authority (StaffAuthorities key) a target needs; null means every operator may open it.
 */
fun getRequiredAuthorityForNav(target: DesktopNavTarget): String? = when (target) {
    // With no else branch, adding a target breaks compilation until it gets a case here.
    DesktopNavTarget.DASHBOARD, DesktopNavTarget.VISITING_CARD -> null
    DesktopNavTarget.BILLING -> StaffAuthorities.CREATE_BILL
    DesktopNavTarget.KHATA -> StaffAuthorities.MANAGE_CUSTOMERS
    DesktopNavTarget.PRODUCTS -> StaffAuthorities.MANAGE_PRODUCTS
    DesktopNavTarget.REPORTS -> StaffAuthorities.VIEW_REPORTS
    DesktopNavTarget.EXPENSES -> StaffAuthorities.MANAGE_EXPENSES
    DesktopNavTarget.STOCK_TRANSFER -> StaffAuthorities.STOCK_TRANSFER
    DesktopNavTarget.OWNER_CAPITAL -> StaffAuthorities.OWNER_CAPITAL
    DesktopNavTarget.STAFF -> StaffAuthorities.MANAGE_STAFF
    // SHOPS and SETTINGS share MANAGE_SETTINGS, so one grant opens both screens.
    DesktopNavTarget.SHOPS, DesktopNavTarget.SETTINGS -> StaffAuthorities.MANAGE_SETTINGS
}
