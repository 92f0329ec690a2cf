/*
 * Shows a modal quick-search dialog where one text field finds screens, shortcut actions,
 * customers, products and recent bills. Each keystroke updates the query state. Every
 * recomposition then trims and lowercases the query and refilters two fixed lists of GoToItem
 * entries, plus the customers, products and recent invoices held by DesktopAppState. The matches
 * are drawn as sections in a LazyColumn, each with a header from SectionHeaderLabel and rows from
 * SearchResultRow. A click on a row first calls onDismiss and then runs that row's own action. The
 * action may call onNavigate, set flags on the state, or start work such as a backup or a cloud
 * sync.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeAccentLight
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.util.DesktopCsvHelper
import com.fendedor.desktop.util.DesktopFilePicker
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.util.Locale

/**
 * Recomputes every filtered list on each recomposition rather than caching it, so a change in
 * searchQuery or in the state's lists shows on the next frame. The caller decides whether the
 * dialog stays on screen; this function only reports dismissal through onDismiss, from the
 * dialog's dismiss request and from the row clicks below.
 */
@Composable
fun DesktopGoToDialog(
    state: DesktopAppState,
    onNavigate: (DesktopNavTarget) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the text exactly as typed, spaces included. The filters work from the trimmed copy, so
    // a query of only spaces behaves like an empty one while the clear button is still shown.
    var searchQuery by remember { mutableStateOf("") }
    // Remembered so the same requester survives recompositions. It is attached to the text field,
    // which is what the effect below focuses.
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once when the dialog enters composition and not on later
    // keystrokes. By then the focusRequester modifier on the text field is attached, which
    // requestFocus needs.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Item titles and subtitles are lowercased with the locale-neutral rule, the same as the query
    // here. Changing one side's locale alone can break matches for locale-sensitive letters such
    // as the Turkish dotted and dotless i.
    val queryTrimmed = searchQuery.trim().lowercase()

    // 1. Define Navigation Options
    val allNavItems = remember {
        // Remembered without keys, so these lambdas keep the state and onNavigate passed on first
        // composition for as long as the dialog stays open. The third argument of each entry is
        // never read in this dialog. The badge text comes from the section a row is drawn in.
        listOf(
            GoToItem("New Bill / POS Counter", "Create sales, scan barcodes, print invoices", "Navigation", Icons.Default.Receipt, Color(0xFFD32F2F)) { onNavigate(DesktopNavTarget.BILLING) },
            GoToItem("Customer Khata Directory", "Ledger accounts, Udhaar & Jama tracking", "Navigation", Icons.Default.AccountBalanceWallet, Color(0xFF10B981)) { onNavigate(DesktopNavTarget.KHATA) },
            GoToItem("Products & Inventory Catalog", "Physical stock, pricing, HSN codes, Low stock", "Navigation", Icons.Default.Inventory2, Color(0xFF3B82F6)) { onNavigate(DesktopNavTarget.PRODUCTS) },
            GoToItem("Financial Reports & P&L", "Sales, profit & loss, balance sheet, GST statements", "Navigation", Icons.Default.Assessment, Color(0xFF8B5CF6)) { 
                // loadReport runs inside the callback after onNavigate, so it runs only if
                // navigateAsSidebar invokes that callback. The Aging and Day Book entries below
                // set their report flags the same way: "AGING" is paired with tab 6, and
                // "DAY_BOOK" with tab 3.
                state.navigateAsSidebar(DesktopNavTarget.REPORTS) { onNavigate(it); state.loadReport() }
            },
            GoToItem("Aging Analysis (उधारी उम्र - 30/60/90+)", "FIFO overdue credit age brackets & WhatsApp payment reminder", "Navigation", Icons.Default.HourglassBottom, Color(0xFFEA580C)) { state.navigateAsSidebar(DesktopNavTarget.REPORTS) { onNavigate(it); state.activeReportType = "AGING"; state.selectedReportTab = 6 } },
            GoToItem("CA / Tally Export Center", "Generate 1-click Tally XML and CA Audit Excel sheets", "Navigation", Icons.Default.FileDownload, Color(0xFF0D9488)) { state.showCaExportDialog = true },
            GoToItem("Day Book (Daily Ledger)", "Chronological daily audit trail & cash in hand", "Navigation", Icons.Default.Today, Color(0xFFF97316)) { state.navigateAsSidebar(DesktopNavTarget.REPORTS) { onNavigate(it); state.activeReportType = "DAY_BOOK"; state.selectedReportTab = 3 } },
            GoToItem("Daily Business Expenses", "Record store expenses, chai, rent, maintenance", "Navigation", Icons.Default.Payments, Color(0xFFEF4444)) { onNavigate(DesktopNavTarget.EXPENSES) },
            GoToItem("Inter-Shop Stock Transfer", "Move products between godown and shops", "Navigation", Icons.Default.SwapHoriz, Color(0xFF06B6D4)) { onNavigate(DesktopNavTarget.STOCK_TRANSFER) },
            GoToItem("Owner Capital & Equity", "Track capital investments and owner drawings", "Navigation", Icons.Default.AccountBalance, Color(0xFF14B8A6)) { onNavigate(DesktopNavTarget.OWNER_CAPITAL) },
            GoToItem("Staff & Permissions", "Employee management, roles, and PIN access", "Navigation", Icons.Default.Group, Color(0xFF6366F1)) { onNavigate(DesktopNavTarget.STAFF) },
            GoToItem("Multi-Shop Setup", "Manage multiple store branches and godowns", "Navigation", Icons.Default.Store, Color(0xFFEC4899)) { onNavigate(DesktopNavTarget.SHOPS) },
            GoToItem("Business Suite & Offline Backup", "Store profile, logo, invoice settings, DB backup", "Navigation", Icons.Default.Settings, Color(0xFF64748B)) { onNavigate(DesktopNavTarget.SETTINGS) },
            GoToItem("Visiting Card Generator", "Create printable digital business cards", "Navigation", Icons.Default.Badge, Color(0xFFF59E0B)) { onNavigate(DesktopNavTarget.VISITING_CARD) }
        )
    }

    // 2. Define Actions & Files
    val actionItems = remember {
        // Two entries here repeat the CA export and aging entries of the screen list. A query such
        // as "aging" therefore shows both a SCREEN row and an ACTION row that run the same code.
        listOf(
            GoToItem("Export Data for CA / Tally", "Generate Tally XML & CA Audit Excel Pack in 1 Click", "Action", Icons.Default.FileDownload, Color(0xFF0D9488)) { state.showCaExportDialog = true },
            GoToItem("View Aging Analysis (उधारी उम्र)", "Analyze 30/60/90+ days overdue & send WhatsApp reminders", "Action", Icons.Default.HourglassBottom, Color(0xFFEA580C)) { state.navigateAsSidebar(DesktopNavTarget.REPORTS) { onNavigate(it); state.activeReportType = "AGING"; state.selectedReportTab = 6 } },
            GoToItem("Add New Product", "Quickly create product in catalog", "Action", Icons.Default.AddCircle, FendeDorRed) {
                // showAddProductDialog is set inside the callback after onNavigate, so the add
                // dialog opens only when navigateAsSidebar runs the callback for PRODUCTS.
                state.navigateAsSidebar(DesktopNavTarget.PRODUCTS) { onNavigate(it); state.showAddProductDialog = true }
            },
            GoToItem("Add New Customer / Party", "Add a new ledger party to Khata", "Action", Icons.Default.PersonAdd, Color(0xFF10B981)) {
                // Same pattern as the product entry: the add-customer flag is set only inside the
                // KHATA navigation callback.
                state.navigateAsSidebar(DesktopNavTarget.KHATA) { onNavigate(it); state.showAddCustomerDialog = true }
            },
            GoToItem("Record Business Expense", "Log shop or counter expense", "Action", Icons.Default.MoneyOff, Color(0xFFEF4444)) {
                // Same pattern again, for EXPENSES and showAddExpenseDialog.
                state.navigateAsSidebar(DesktopNavTarget.EXPENSES) { onNavigate(it); state.showAddExpenseDialog = true }
            },
            GoToItem("Export Database Backup (.db)", "Take immediate offline backup of all data", "Action", Icons.Default.Save, Color(0xFF2563EB)) {
                // The pattern yyyyMMdd_HHmmss uses the US locale so the digits stay ASCII on any
                // system locale. For example, 5 March 2024 at 14:07:09 gives
                // Fendedor_Backup_20240305_140709.db. Two backups taken within the same second
                // suggest the same file name.
                val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(java.util.Date())
                // Passed to the picker together with the window title below.
                val defaultName = "Fendedor_Backup_$timeStamp.db"
                // This runs after the row click has already called onDismiss, so the picker opens
                // after the Go To dialog has asked to close. When the picker returns null, no
                // backup is written.
                val saveFile = DesktopFilePicker.chooseSaveDbFile(defaultName, "Save Fendedor Database Backup")
                if (saveFile != null) {
                    // backupDatabase receives the file chosen in the picker, unchanged.
                    state.backupDatabase(saveFile)
                }
            },
            GoToItem("Sync Cloud Data Now", "Force refresh cloud data from Firestore", "Action", Icons.Default.CloudSync, Color(0xFF047857)) { state.syncCloud() }
        )
    }

    // 3. Filter items based on query
    val matchingNav = if (queryTrimmed.isBlank()) allNavItems else allNavItems.filter { it.title.lowercase().contains(queryTrimmed) || it.subtitle.lowercase().contains(queryTrimmed) }
    // With a blank query, every screen and action is shown. Otherwise an entry stays when its
    // lowercased title or subtitle contains the query. For example, "stock" keeps Products &
    // Inventory Catalog (through its subtitle) and Inter-Shop Stock Transfer among the screens,
    // and no action.
    val matchingActions = if (queryTrimmed.isBlank()) actionItems else actionItems.filter { it.title.lowercase().contains(queryTrimmed) || it.subtitle.lowercase().contains(queryTrimmed) }
    
    // 4. Filter Customers/Products/Invoices
    val matchingCustomers = if (queryTrimmed.isNotBlank()) {
        // Customer, product and bill searches run only for a non-blank query, so an empty field
        // lists just screens and actions. The phone number is compared as stored against the
        // lowercased query. The first six matches, in list order, are kept.
        state.customers.filter { it.name.lowercase().contains(queryTrimmed) || it.phone.contains(queryTrimmed) }.take(6)
    } else emptyList()
    
    val matchingProducts = if (queryTrimmed.isNotBlank()) {
        // A product matches by name, SKU or HSN code. The HSN code is compared as stored, like the
        // phone above. The first six matches in state.products order are kept.
        state.products.filter { it.name.lowercase().contains(queryTrimmed) || it.sku.lowercase().contains(queryTrimmed) || it.hsnCode.contains(queryTrimmed) }.take(6)
    } else emptyList()

    val matchingInvoices = if (queryTrimmed.isNotBlank()) {
        // Bills match by bill number or customer name and are capped at five. They are searched in
        // recentInvoices only, so a bill outside that list cannot appear here.
        state.recentInvoices.filter { it.billNumber.lowercase().contains(queryTrimmed) || it.customerName.lowercase().contains(queryTrimmed) }.take(5)
    } else emptyList()

    // A dismiss request from the window calls onDismiss. Whether the dialog is still composed
    // afterwards is up to the caller.
    Dialog(onDismissRequest = onDismiss) {
        // Width is fixed at 680 dp and height is capped at 580 dp. The weighted LazyColumn below
        // takes the space left under the header and search field, so a long result list scrolls
        // instead of growing the window.
        Surface(
            modifier = Modifier
                .width(680.dp)
                .heightIn(max = 580.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
            border = BorderStroke(1.dp, ThemeBorder)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Circular accent badge holding the search glyph, sized 36 dp with 9 dp
                    // padding around an 18 dp icon.
                    Surface(
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        color = ThemeAccentLight
                    ) {
                        Icon(Icons.Default.Search, null, modifier = Modifier.padding(9.dp).size(18.dp), tint = FendeDorRed)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Tally-Style 'Go To' Quick Search", color = ThemeText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Jump to any screen, customer ledger, product, bill or action", color = ThemeTextMuted, fontSize = 11.sp)
                    }
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFFF1F5F9),
                        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                    ) {
                        // Plain text only. Nothing in this row reacts to a key press; closing goes
                        // through the dialog's dismiss request.
                        Text("ESC to Close", modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp), fontSize = 10.sp, color = ThemeTextMuted, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Search Input
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    placeholder = { Text("Type to search pages, Party names, Mobile numbers, Products, SKU, Bill No...", fontSize = 13.sp, color = ThemeTextMuted) },
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = FendeDorRed) },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // Clearing the text makes the query blank. That empties the customer,
                            // product and bill sections and brings back the full screen and action
                            // lists.
                            IconButton(onClick = { searchQuery = "" }) { Icon(Icons.Default.Close, null, modifier = Modifier.size(14.dp)) }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )

                Spacer(Modifier.height(14.dp))
                HorizontalDivider(color = ThemeBorderSubtle)
                Spacer(Modifier.height(8.dp))

                // Categories Layout
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // CUSTOMERS LIST
                    if (matchingCustomers.isNotEmpty()) {
                        // Sections always appear in this order: customers, products, bills,
                        // screens, actions. A section is left out entirely, header included, when
                        // it has no matches.
                        item {
                            // Each header is its own lazy item placed before that section's rows.
                            SectionHeaderLabel(Icons.Default.People, "MATCHING CUSTOMERS / PARTY DIRECTORY")
                        }
                        // No key is given, so rows are identified by position within each list.
                        items(matchingCustomers) { customer ->
                            val balStr = DesktopCsvHelper.formatCurrency(customer.khataBalance)
                            // A balance above zero is shown in red with "(Udhaar)". Zero and
                            // negative balances both get green and "(Jama)"; for example, a
                            // balance of 0 shows as Jama.
                            val balColor = if (customer.khataBalance > 0) Color(0xFFE63946) else Color(0xFF10B981)
                            val suffix = if (customer.khataBalance > 0) "(Udhaar)" else "(Jama)"
                            // The click handler is built by CustomerGoToAction from onDismiss,
                            // onNavigate, the state and this customer.
                            SearchResultRow(
                                title = customer.name,
                                subtitle = "Mobile: ${customer.phone.ifBlank { "N/A" }} • Balance: $balStr $suffix",
                                badge = "PARTY",
                                badgeColor = balColor,
                                icon = Icons.Default.Person,
                                iconColor = balColor,
                                onClick = CustomerGoToAction(onDismiss, onNavigate, state, customer)
                            )
                        }
                    }

                    // PRODUCTS LIST
                    if (matchingProducts.isNotEmpty()) {
                        item {
                            SectionHeaderLabel(Icons.Default.Inventory2, "MATCHING PRODUCTS / INVENTORY CATALOG")
                        }
                        // Products whose type is exactly "SERVICE" show that word in place of a
                        // stock figure. Other products show plainNumber of currentStock followed
                        // by the unit.
                        items(matchingProducts) { product ->
                            val stockVal = if (product.type == "SERVICE") "SERVICE" else "${plainNumber(product.currentStock)} ${product.unit}"
                            // The click handler is built by ProductGoToAction from the same four
                            // inputs as the customer rows.
                            SearchResultRow(
                                title = product.name,
                                subtitle = "SKU/Barcode: ${product.sku.ifBlank { "N/A" }} • Stock: $stockVal • HSN: ${product.hsnCode.ifBlank { "N/A" }}",
                                badge = "PRODUCT",
                                badgeColor = Color(0xFF3B82F6),
                                icon = Icons.Default.Inventory2,
                                iconColor = Color(0xFF3B82F6),
                                onClick = ProductGoToAction(onDismiss, onNavigate, state, product)
                            )
                        }
                    }

                    // INVOICES LIST
                    if (matchingInvoices.isNotEmpty()) {
                        item {
                            SectionHeaderLabel(Icons.Default.Receipt, "RECENT BILLS / INVOICES")
                        }
                        items(matchingInvoices) { bill ->
                            val totalStr = DesktopCsvHelper.formatCurrency(bill.grandTotal)
                            // The bill date is read as epoch milliseconds by java.util.Date. It is
                            // printed as dd-MM-yyyy in the JVM default time zone, with the US
                            // locale keeping the digits ASCII. A new SimpleDateFormat is created
                            // for each row composed. On click, onDismiss runs before printInvoice.
                            SearchResultRow(
                                title = bill.billNumber,
                                subtitle = "Party: ${bill.customerName} • Date: ${java.text.SimpleDateFormat("dd-MM-yyyy", Locale.US).format(java.util.Date(bill.date))} • Total: $totalStr",
                                badge = "BILL",
                                badgeColor = Color(0xFFFF9800),
                                icon = Icons.Default.Description,
                                iconColor = Color(0xFFFF9800),
                                onClick = {
                                    onDismiss()
                                    // Opens the bill's printable document in the browser.
                                    state.printInvoice(bill)
                                }
                            )
                        }
                    }

                    // NAVIGATION ROUTES
                    if (matchingNav.isNotEmpty()) {
                        item {
                            // Screen rows are built from the remembered navigation list filtered
                            // by matchingNav.
                            SectionHeaderLabel(Icons.Default.Explore, "APP SCREENS & MODULES NAVIGATION")
                        }
                        // The badge reuses the item's icon color. The click dismisses first and
                        // then runs onAction, so an entry that opens a dialog or changes report
                        // flags does so after the Go To dialog has asked to close.
                        items(matchingNav) { navItem ->
                            SearchResultRow(
                                title = navItem.title,
                                subtitle = navItem.subtitle,
                                badge = "SCREEN",
                                badgeColor = navItem.iconColor,
                                icon = navItem.icon,
                                iconColor = navItem.iconColor,
                                onClick = {
                                    onDismiss()
                                    navItem.onAction()
                                }
                            )
                        }
                    }

                    // ACTIONS LIST
                    if (matchingActions.isNotEmpty()) {
                        item {
                            SectionHeaderLabel(Icons.Default.Bolt, "QUICK ACTIONS & WORKFLOWS")
                        }
                        // Same order as the screen rows: dismiss, then onAction. The ACTION badge
                        // comes from this section, not from the item itself.
                        items(matchingActions) { actionItem ->
                            SearchResultRow(
                                title = actionItem.title,
                                subtitle = actionItem.subtitle,
                                badge = "ACTION",
                                badgeColor = actionItem.iconColor,
                                icon = actionItem.icon,
                                iconColor = actionItem.iconColor,
                                onClick = {
                                    onDismiss()
                                    actionItem.onAction()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section title row: a 13 dp icon and extra-bold 11 sp text in the same slate color. It
 * has more padding above than below, so it sits apart from the previous section's rows.
 */
@Composable
private fun SectionHeaderLabel(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(13.dp), tint = Color(0xFF64748B))
        Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF64748B), letterSpacing = 0.5.sp)
    }
}

/**
 * Draws one clickable result card: a tinted circular icon, a bold title over a one-line subtitle,
 * and a colored badge at the right end. The whole card surface is the click target. The icon and
 * badge backgrounds use their colors at 12 percent alpha, while the glyph and badge text use the
 * full color. It is internal, so other files in the module can reuse the same row layout.
 */
@Composable
internal fun SearchResultRow(
    title: String,
    subtitle: String,
    badge: String,
    badgeColor: Color,
    icon: ImageVector,
    iconColor: Color,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF8FAFC),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = CircleShape,
                color = iconColor.copy(alpha = 0.12f)
            ) {
                // Centers the 16 dp glyph inside the 32 dp circle.
                Box(contentAlignment = Alignment.Center) {
                    Icon(icon, null, modifier = Modifier.size(16.dp), tint = iconColor)
                }
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1 lets the text column absorb the free width, so the badge keeps its natural
            // size against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                // The subtitle is limited to one line. The title has no line limit, so a long name
                // wraps and makes the card taller.
                Text(subtitle, fontSize = 11.sp, color = Color(0xFF64748B), maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            // The badge surface wraps its text, so its width follows the label, for example PARTY
            // versus PRODUCT.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = badgeColor.copy(alpha = 0.12f)
            ) {
                Text(
                    text = badge,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    color = badgeColor
                )
            }
        }
    }
}
