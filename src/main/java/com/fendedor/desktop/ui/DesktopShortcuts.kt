/*
 * Defines the fixed list of keyboard-shortcut help entries, each pairing a key label with an
 * action description and a category name.
 */
package com.fendedor.desktop.ui

/**
 * Entries keep the order written here; keys are spelled with spaces, e.g. "Alt + 1", whereas
 * DesktopNavTarget.shortcutDesc spells "Alt+1", so the two texts do not match by string
 * comparison. This list is kept apart from DesktopNavTarget, so a changed shortcut has to be
 * edited in both places.
 */
val DesktopShortcutsList = listOf(
    ShortcutHelpItem("F1", "Open Shortcuts & Help", "Global"),
    ShortcutHelpItem("F2", "Create New Bill / POS", "Billing"),
    ShortcutHelpItem("F3", "Open Customer Ledger Directory", "Ledger"),
    ShortcutHelpItem("F4", "Search & Manage Products Catalog", "Inventory"),
    ShortcutHelpItem("F5", "View Reports & Sales Register", "Reports"),
    ShortcutHelpItem("F6", "Daily Expenses Register", "Expenses"),
    ShortcutHelpItem("Alt + 1", "Dashboard Overview", "Navigation"),
    ShortcutHelpItem("Alt + 2", "Staff Management Directory", "Navigation"),
    ShortcutHelpItem("Alt + 3", "Multi-Shop & Godowns Setup", "Navigation"),
    ShortcutHelpItem("Alt + 4", "Inter-Shop & Godown Stock Transfer", "Navigation"),
    ShortcutHelpItem("Alt + C", "Owner Capital & Investment Account", "Ledger"),
    ShortcutHelpItem("Alt + 7", "Store & System Settings", "Navigation"),
    ShortcutHelpItem("Alt + U", "Quick Give Credit Dialog", "Ledger"),
    ShortcutHelpItem("Alt + J", "Quick Receive Payment Dialog", "Ledger"),
    ShortcutHelpItem("Alt + A", "Quick Add New Product Dialog", "Inventory"),
    ShortcutHelpItem("F11", "Toggle Fullscreen Mode", "Window"),
    ShortcutHelpItem("Ctrl + N", "New Invoice Entry", "Billing"),
    ShortcutHelpItem("Ctrl + P", "Print Active Bill / Statement", "Billing"),
    ShortcutHelpItem("Ctrl + S", "Save Transaction / Complete Bill", "Billing"),
    ShortcutHelpItem("Esc", "Close Dialog / Cancel Operation", "General")
)
