/*
 * Builds the desktop window's menu bar with Compose for Desktop, where every item only forwards to
 * a callback supplied by the caller and the function keeps no state of its own. Screen changes go
 * through onNavigate with a DesktopNavTarget, while help, go-to, export, aging and license each
 * have a callback of their own. Report items first try onNavigateReport with a string key and
 * otherwise fall back to the general reports screen. Key shortcuts are attached to the items as
 * accelerators and shown beside their labels.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/**
 * Declared on FrameWindowScope because MenuBar needs a window scope to attach to; callbacks with
 * empty-lambda defaults leave their items clickable but doing nothing when the caller omits them.
 */
@Composable
fun FrameWindowScope.FendedorMenuBar(
    onNavigate: (DesktopNavTarget) -> Unit,
    onNavigateReport: ((String) -> Unit)? = null,
    onNewBill: () -> Unit,
    onPrint: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onOpenGoTo: () -> Unit = {},
    onOpenCaExport: () -> Unit = {},
    onOpenAgingAnalysis: () -> Unit = {},
    onOpenHelp: () -> Unit,
    onOpenLicense: (() -> Unit)? = null,
    onExit: () -> Unit,
) {
    // Menus and items appear in the order they are declared, so moving a block here reorders what
    // the user sees.
    MenuBar {
        // 1. File Menu
        Menu(text = "File", mnemonic = 'F') {
            Item(
                text = "New Bill / Invoice",
                shortcut = KeyShortcut(Key.N, ctrl = true),
                onClick = onNewBill
            )
            Item(
                text = "Print Bill / Statement",
                shortcut = KeyShortcut(Key.P, ctrl = true),
                onClick = onPrint
            )
            Separator()
            Item(
                text = "Toggle Fullscreen",
                shortcut = KeyShortcut(Key.F11),
                onClick = onToggleFullscreen
            )
            Separator()
            // Alt+F4 is only bound to onExit here, so whether the window actually closes depends
            // on what the caller does in that callback.
            Item(
                text = "Exit Fendedor",
                shortcut = KeyShortcut(Key.F4, alt = true),
                onClick = onExit
            )
        }

        // 2. Masters Menu
        Menu(text = "Masters", mnemonic = 'M') {
            Item(
                text = "Customer Khata Directory",
                shortcut = KeyShortcut(Key.F3),
                onClick = { onNavigate(DesktopNavTarget.KHATA) }
            )
            // Plain F4 does not clash with the Exit item's Alt+F4, because shortcuts with
            // different modifiers are separate accelerators.
            Item(
                text = "Product & Inventory Catalog",
                shortcut = KeyShortcut(Key.F4),
                onClick = { onNavigate(DesktopNavTarget.PRODUCTS) }
            )
            // A null shortcut gives the item no key binding, so it is reached only through the
            // menu itself.
            Item(
                text = "Staff & Employee Directory",
                shortcut = null,
                onClick = { onNavigate(DesktopNavTarget.STAFF) }
            )
            Item(
                text = "Multi-Shop & Godowns Setup",
                shortcut = null,
                onClick = { onNavigate(DesktopNavTarget.SHOPS) }
            )
            Item(
                text = "Inter-Shop & Godown Stock Transfer",
                shortcut = null,
                onClick = { onNavigate(DesktopNavTarget.STOCK_TRANSFER) }
            )
            Item(
                text = "Owner Capital & Investment Account",
                shortcut = KeyShortcut(Key.C, alt = true),
                onClick = { onNavigate(DesktopNavTarget.OWNER_CAPITAL) }
            )
            Item(
                text = "Daily Expense Register",
                shortcut = KeyShortcut(Key.F6),
                onClick = { onNavigate(DesktopNavTarget.EXPENSES) }
            )
        }

        // 3. Reports Menu
        Menu(text = "Reports", mnemonic = 'R') {
            Item(
                text = "All Financial & Sales Reports",
                shortcut = KeyShortcut(Key.F5),
                onClick = { onNavigate(DesktopNavTarget.REPORTS) }
            )
            Separator()
            Item(
                text = "Aging Analysis (\u0909\u0927\u093e\u0930\u0940 \u0909\u092e\u094d\u0930 - 30/60/90+ Days)",
                onClick = onOpenAgingAnalysis
            )
            Item(
                text = "CA / Tally Export Center",
                onClick = onOpenCaExport
            )
            Separator()
            // With onNavigateReport null, this item opens REPORTS, just like the F5 item above, so
            // the user lands on the general reports screen. The key "GST" is passed as is, so the
            // receiving handler must recognise that exact string.
            Item(
                text = "GST Summary & GSTR-3B Statement",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("GST")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            Item(
                text = "Profit & Loss Statement",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("PROFIT_LOSS")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            Item(
                text = "Balance Sheet Statement",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("BALANCE_SHEET")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            Item(
                text = "Day Book Cash Register",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("DAY_BOOK")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            // Each of the six report items from GST down to Bill Margins repeats this null check
            // inline, so adding a report means copying the block with a new key.
            Item(
                text = "Cash Flow Statement",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("CASH_FLOW")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            Item(
                text = "Bill Margins & Profitability",
                onClick = {
                    if (onNavigateReport != null) {
                        onNavigateReport("BILL_PROFIT")
                    } else {
                        onNavigate(DesktopNavTarget.REPORTS)
                    }
                }
            )
            Separator()
            // Dashboard always goes through onNavigate and ignores onNavigateReport, even when the
            // latter is supplied.
            Item(
                text = "Dashboard Overview",
                onClick = { onNavigate(DesktopNavTarget.DASHBOARD) }
            )
        }

        // 4. Tools Menu
        Menu(text = "Tools", mnemonic = 'T') {
            Item(
                text = "Store & Profile Settings",
                shortcut = KeyShortcut(Key.Comma, ctrl = true),
                onClick = { onNavigate(DesktopNavTarget.SETTINGS) }
            )
            Separator()
            // When onOpenLicense is null, the safe call makes the click a no-op, but the item is
            // still shown and selectable.
            Item(
                text = "Software License & Activation",
                onClick = { onOpenLicense?.invoke() }
            )
        }

        // 5. Go To Menu
        Menu(text = "Go To", mnemonic = 'G') {
            // All three Go To items call the same onOpenGoTo, and Alt+G and Ctrl+G are two
            // bindings for one action. The "(Alt+G)" in the label is plain text and does not
            // follow the shortcut if that changes.
            Item(
                text = "Go To Universal Spotlight (Alt+G)",
                shortcut = KeyShortcut(Key.G, alt = true),
                onClick = onOpenGoTo
            )
            Separator()
            Item(
                text = "Quick Actions & Spotlight Search",
                shortcut = KeyShortcut(Key.G, ctrl = true),
                onClick = onOpenGoTo
            )
            Item(
                text = "Search Menus, Ledgers & Products...",
                onClick = onOpenGoTo
            )
        }

        // 6. CA / Tally Menu
        Menu(text = "CA / Tally", mnemonic = 'C') {
            // Three of the four items in this menu call onOpenCaExport, which takes no argument,
            // so the handler cannot tell the Excel, XML and ZIP items apart.
            Item(
                text = "1-Click Export for CA / Tally (Excel & XML)",
                shortcut = KeyShortcut(Key.E, ctrl = true, alt = true),
                onClick = onOpenCaExport
            )
            Separator()
            // This calls the same onOpenAgingAnalysis as the Reports menu's aging item, so both
            // entries open the same thing.
            Item(
                text = "Aging Analysis (\u0909\u0927\u093e\u0930\u0940 \u0909\u092e\u094d\u0930 \u0935\u093f\u0936\u094d\u0932\u0947\u0937\u0923 - 30/60/90+)",
                onClick = onOpenAgingAnalysis
            )
            Item(
                text = "Generate Tally XML (Direct Alt+O Import)",
                onClick = onOpenCaExport
            )
            Item(
                text = "Export Complete CA Audit Package (ZIP)",
                onClick = onOpenCaExport
            )
        }

        // 7. Help Menu
        Menu(text = "Help", mnemonic = 'H') {
            // F1 and "About" both call onOpenHelp, so About shows whatever the help callback
            // opens.
            Item(
                text = "Keyboard Shortcuts (F1)",
                shortcut = KeyShortcut(Key.F1),
                onClick = onOpenHelp
            )
            Separator()
            // This uses the same nullable license callback as the Tools menu, so both entries
            // behave the same when it is null.
            Item(
                text = "Software License & Activation",
                onClick = { onOpenLicense?.invoke() }
            )
            Item(
                text = "About Fendedor POS",
                onClick = onOpenHelp
            )
        }
    }
}
