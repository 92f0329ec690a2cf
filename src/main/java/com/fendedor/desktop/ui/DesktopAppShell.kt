package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.LicenseState
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.SidebarBg
import com.fendedor.desktop.theme.SidebarBorder
import com.fendedor.desktop.theme.SidebarSelectedBg
import com.fendedor.desktop.theme.SidebarText
import com.fendedor.desktop.theme.SidebarTextMuted
import com.fendedor.desktop.theme.ThemeBg
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.theme.TopBarBg
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.io.File
import kotlinx.coroutines.launch

/** The sidebar entries in order, with their icons. */
val DesktopSidebarItems: List<Pair<DesktopNavTarget, ImageVector>> = listOf(
    DesktopNavTarget.DASHBOARD to Icons.Default.Dashboard,
    DesktopNavTarget.BILLING to Icons.Default.PointOfSale,
    DesktopNavTarget.KHATA to Icons.Default.AccountBalanceWallet,
    DesktopNavTarget.PRODUCTS to Icons.Default.Inventory2,
    DesktopNavTarget.REPORTS to Icons.Default.Assessment,
    DesktopNavTarget.EXPENSES to Icons.Default.Payments,
    DesktopNavTarget.STOCK_TRANSFER to Icons.Default.SwapHoriz,
    DesktopNavTarget.OWNER_CAPITAL to Icons.Default.AccountBalance,
    DesktopNavTarget.STAFF to Icons.Default.Group,
    DesktopNavTarget.SHOPS to Icons.Default.Store,
    DesktopNavTarget.SETTINGS to Icons.Default.Settings,
    DesktopNavTarget.VISITING_CARD to Icons.Default.Badge
)

/**
 * The signed-in window: sidebar, top bar, the current target's screen, the status line, and the
 * help, Go To, CA export and licence dialogs.
 */
@Composable
fun DesktopAppShell(
    appState: DesktopAppState,
    currentNav: DesktopNavTarget,
    onNavigate: (DesktopNavTarget) -> Unit,
    onNewBill: () -> Unit,
    onPrintLast: () -> Unit,
    showHelpDialog: Boolean,
    onCloseHelpDialog: () -> Unit,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit
) {
    var isCollapsed by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxSize().background(ThemeBg)) {
        // Sidebar
        Column(Modifier.width(if (isCollapsed) 64.dp else 240.dp).fillMaxHeight().background(SidebarBg)) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource("icons/app_logo.png"), contentDescription = null, modifier = Modifier.size(32.dp).clickable { isCollapsed = !isCollapsed })
                if (!isCollapsed) {
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Fendedor", color = SidebarText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(appState.businessProfile.name, color = SidebarTextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = { isCollapsed = true }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Menu, "Collapse", tint = SidebarTextMuted, modifier = Modifier.size(18.dp))
                    }
                }
            }
            HorizontalDivider(color = SidebarBorder)
            val sidebarContent = DesktopSidebarItemContent(DesktopSidebarItems, currentNav, appState, isCollapsed, onNavigate)
            LazyColumn(Modifier.weight(1f).padding(vertical = 6.dp)) {
                items(DesktopSidebarItems.size) { idx -> with(sidebarContent) { invoke(idx) } }
            }
            HorizontalDivider(color = SidebarBorder)
            val staff = appState.activeStaffMember
            if (!isCollapsed) {
                Column(Modifier.padding(12.dp)) {
                    Text(if (staff != null) "Staff: ${staff.name}" else "Owner / Admin", color = SidebarText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (staff != null) Text("Switch to owner", color = SidebarTextMuted, fontSize = 11.sp, modifier = Modifier.clickable { appState.logoutStaff() })
                    val lic = appState.licenseInfo
                    if (lic.getLicenseState() == LicenseState.TRIAL_ACTIVE) {
                        Text("Trial: ${lic.getDaysRemaining()} day(s) left", color = SidebarTextMuted, fontSize = 11.sp, modifier = Modifier.clickable { appState.showActivationDialog = true })
                    }
                }
            }
        }

        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Top bar
            Row(Modifier.fillMaxWidth().height(56.dp).background(TopBarBg).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(currentNav.title, color = ThemeText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    appState.currentUserAccount?.let { Text("Signed in as ${it.username}", color = ThemeTextMuted, fontSize = 11.sp) }
                }
                TopBarAction(Icons.Default.AddCircle, "New Bill", onNewBill)
                TopBarAction(Icons.Default.Print, "Print Last", onPrintLast)
                TopBarAction(Icons.Default.Search, "Go To", { appState.showGoToDialog = true })
                if (appState.isSyncingCloud) {
                    CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(18.dp), color = FendeDorRed, strokeWidth = 2.dp)
                } else {
                    TopBarAction(Icons.Default.CloudSync, "Sync", { appState.syncCloud() })
                }
                IconButton(onClick = onToggleFullscreen) {
                    Icon(if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, "Fullscreen (F11)", tint = ThemeTextMuted)
                }
                TopBarAction(Icons.AutoMirrored.Filled.Logout, "Log Out", { appState.logout { onNavigate(DesktopNavTarget.DASHBOARD) } })
            }
            HorizontalDivider(color = ThemeBorder)

            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (currentNav) {
                    DesktopNavTarget.DASHBOARD -> DashboardScreen(appState)
                    DesktopNavTarget.BILLING -> BillingScreen(appState)
                    DesktopNavTarget.KHATA -> KhataScreen(appState)
                    DesktopNavTarget.PRODUCTS -> ProductsScreen(appState)
                    DesktopNavTarget.REPORTS -> ReportsScreen(appState)
                    DesktopNavTarget.EXPENSES -> ExpensesScreen(appState)
                    DesktopNavTarget.STOCK_TRANSFER -> StockTransferScreen(appState)
                    DesktopNavTarget.OWNER_CAPITAL -> OwnerCapitalScreen(appState)
                    DesktopNavTarget.STAFF -> StaffScreen(appState)
                    DesktopNavTarget.SHOPS -> ShopsScreen(appState)
                    DesktopNavTarget.SETTINGS -> SettingsScreen(appState)
                    DesktopNavTarget.VISITING_CARD -> VisitingCardScreen(appState)
                }
            }

            // Status line
            HorizontalDivider(color = ThemeBorder)
            Row(Modifier.fillMaxWidth().background(TopBarBg).padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                val message = appState.statusMessage
                Text(message ?: "Ready", color = if (message?.startsWith("Access Denied") == true) FendeDorRed else ThemeTextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (message != null) Text("✕", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.clickable { appState.statusMessage = null }.padding(horizontal = 8.dp))
                Text("F1 Shortcuts • Alt+G Go To", color = ThemeTextMuted, fontSize = 11.sp)
            }
        }
    }

    if (showHelpDialog) ShortcutsHelpDialog(onCloseHelpDialog)
    if (appState.showGoToDialog) DesktopGoToDialog(appState, onNavigate, onDismiss = { appState.showGoToDialog = false })
    if (appState.showCaExportDialog) CaExportDialog(appState, onDismiss = { appState.showCaExportDialog = false })
    if (appState.showActivationDialog) {
        DesktopActivationDialog(
            licenseInfo = appState.licenseInfo,
            onLicenseUpdated = { appState.onLicenseUpdated(it) },
            onDismiss = { appState.showActivationDialog = false },
            isForced = false
        )
    }
}

@Composable
private fun TopBarAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(icon, null, tint = FendeDorRed, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, color = ThemeText, fontSize = 12.sp)
    }
}

/** One sidebar entry; an entry the active staff member may not open is shown dimmed with a lock. */
@Composable
fun SidebarNavItem(target: DesktopNavTarget, icon: ImageVector, isSelected: Boolean, isCollapsed: Boolean, isAuthorized: Boolean, onClick: () -> Unit) {
    val tint = if (isSelected) Color.White else if (isAuthorized) SidebarText else SidebarTextMuted.copy(alpha = 0.5f)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            .background(if (isSelected) SidebarSelectedBg else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, target.title, tint = tint, modifier = Modifier.size(20.dp))
        if (!isCollapsed) {
            Spacer(Modifier.width(12.dp))
            Text(target.title, color = tint, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (!isAuthorized) Icon(Icons.Default.Lock, "No access", tint = tint, modifier = Modifier.size(14.dp))
            else if (target.shortcutDesc.isNotEmpty()) Text(target.shortcutDesc, color = if (isSelected) Color.White else SidebarTextMuted, fontSize = 10.sp)
        }
    }
}

/** The screen area of a target whose screen is not built yet: its title only. */
@Composable
internal fun ScreenPlaceholder(target: DesktopNavTarget) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(target.title, color = ThemeTextMuted, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** F1: the keyboard shortcuts, grouped by category in list order. */
@Composable
private fun ShortcutsHelpDialog(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = ThemeCardBg,
        confirmButton = { TextButton(onClick = onClose) { Text("Close", color = FendeDorRed) } },
        title = { Text("Keyboard Shortcuts & Help", fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 460.dp).width(460.dp)) {
                DesktopShortcutsList.groupBy { it.category }.forEach { (category, rows) ->
                    item { Text(category.uppercase(), color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp)) }
                    items(rows.size) { i ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = RoundedCornerShape(4.dp), color = ThemeBg, border = BorderStroke(1.dp, ThemeBorder), modifier = Modifier.width(90.dp)) {
                                Text(rows[i].keyCombination, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ThemeText, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(rows[i].description, fontSize = 12.sp, color = ThemeText)
                        }
                    }
                }
            }
        }
    )
}

/** Ctrl+Alt+E: Tally XML, sales register CSV or the CA audit ZIP for a chosen period. */
@Composable
private fun CaExportDialog(appState: DesktopAppState, onDismiss: () -> Unit) {
    val isExporting = remember { mutableStateOf(false) }
    val selectedPeriod = remember { mutableStateOf(0) }
    val lastSavedFile = remember { mutableStateOf<File?>(null) }
    val exportStatusMessage = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!isExporting.value) onDismiss() },
        containerColor = ThemeCardBg,
        confirmButton = { TextButton(onClick = onDismiss, enabled = !isExporting.value) { Text("Close", color = FendeDorRed) } },
        title = { Text("CA / Tally Export Center", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.width(500.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Period", color = ThemeTextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                caExportPeriods.forEachIndexed { i, label ->
                    Row(Modifier.fillMaxWidth().clickable { selectedPeriod.value = i }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selectedPeriod.value == i, onClick = { selectedPeriod.value = i })
                        Text(label, fontSize = 13.sp, color = ThemeText)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { scope.launch { runTallyExport(appState, isExporting, selectedPeriod, lastSavedFile, exportStatusMessage) } },
                        enabled = !isExporting.value,
                        colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)
                    ) { Text("Tally XML") }
                    OutlinedButton(onClick = { scope.launch { exportSalesRegister(appState, isExporting, selectedPeriod, lastSavedFile, exportStatusMessage) } }, enabled = !isExporting.value) { Text("Sales Register CSV") }
                    OutlinedButton(onClick = { scope.launch { runCaPackageExport(appState, isExporting, selectedPeriod, lastSavedFile, exportStatusMessage) } }, enabled = !isExporting.value) { Text("CA Audit ZIP") }
                }
                if (isExporting.value) CircularProgressIndicator(Modifier.size(18.dp), color = FendeDorRed, strokeWidth = 2.dp)
                if (exportStatusMessage.value.isNotEmpty()) Text(exportStatusMessage.value, fontSize = 12.sp, color = ThemeText)
                lastSavedFile.value?.let { Text("Saved: ${it.absolutePath}", fontSize = 11.sp, color = ThemeTextMuted) }
            }
        }
    )
}
