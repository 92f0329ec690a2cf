/*
 * Builds the desktop app's main window as one composable lambda. It remembers the window state, a
 * repository, an app state built on that repository, and three local flags: the current screen,
 * help visibility and fullscreen. Key presses are handled at window level, where F-keys and Alt
 * and Ctrl combinations become screen changes, dialog toggles or printing; keys with no branch
 * return false so they pass on. Inside the window a menu bar appears only for a signed-in user,
 * and the themed content shows one of three things: a forced activation dialog, the login screen,
 * or the main shell. The same navigate lambda is shared by keys, menu bar and shell, and its
 * callback is the one place currentNav is set.
 */
package com.fendedor.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.fendedor.desktop.data.model.LicenseState
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.theme.FendedorDesktopTheme
import com.fendedor.desktop.ui.DesktopActivationDialog
import com.fendedor.desktop.ui.DesktopAppShell
import com.fendedor.desktop.ui.DesktopLoginScreen
import com.fendedor.desktop.ui.DesktopNavTarget
import com.fendedor.desktop.ui.FendedorMenuBar
import com.fendedor.desktop.ui.navigateAsSidebar
import com.fendedor.desktop.viewmodel.DesktopAppState

/**
 * Holds the main window content as a single value. Its receiver is ApplicationScope, which gives
 * the close handler and the Exit menu item access to exitApplication.
 */
object ComposableSingletonsMain {
    /**
     * The repository and app state are created once per composition of this lambda, not on every
     * recomposition. The coroutine scope passed to the app state is tied to this composition, so
     * Compose cancels it when the window content leaves.
     */
    internal val mainWindow: @Composable ApplicationScope.() -> Unit = {
            val windowState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(1280.dp, 800.dp)
            )
            val repository = remember { DesktopRepository() }
            val coroutineScope = rememberCoroutineScope()
            val appState = remember { DesktopAppState(repository, coroutineScope) }
            
            var currentNav by remember { mutableStateOf(DesktopNavTarget.DASHBOARD) }
            var showHelpDialog by remember { mutableStateOf(false) }
            var isFullscreen by remember { mutableStateOf(false) }
            // Keys, the menu bar, the sidebar and Go To all open a screen through the sidebar's permission check.
            val navigate: (DesktopNavTarget) -> Unit = { target -> appState.navigateAsSidebar(target) { currentNav = it } }
            
            val logoPainter = painterResource("icons/app_logo.png")

            Window(
                onCloseRequest = ::exitApplication,
                state = windowState,
                title = "Fendedor \u2013 Khata, Billing & Business Management (Desktop)",
                icon = logoPainter,
                onKeyEvent = { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Modifier state is read once so every branch below tests the same values.
                        val alt = keyEvent.isAltPressed
                        val ctrl = keyEvent.isCtrlPressed
                        
                        // The first matching branch wins, so order decides overlaps. Ctrl+Alt+S
                        // matches the Alt+S settings branch before the Ctrl+S sale branch.
                        // Ctrl+Alt+P opens products rather than printing. Function keys ignore
                        // modifiers, so Ctrl+F2 still opens billing.
                        when {
                            // Only the shell reads this flag. Before sign-in it stays set, and the
                            // help dialog appears once the shell is shown unless Escape clears it
                            // first.
                            keyEvent.key == Key.F1 -> { showHelpDialog = true; true }
                            
                            // Each of these returns true even when the permission check refuses
                            // the screen, so the key is consumed either way.
                            keyEvent.key == Key.F2 -> { navigate(DesktopNavTarget.BILLING); true }
                            
                            keyEvent.key == Key.F3 -> { navigate(DesktopNavTarget.KHATA); true }
                            
                            // Alt+F4 is left to the system to close the window
                            keyEvent.key == Key.F4 && !alt -> { navigate(DesktopNavTarget.PRODUCTS); true }
                            
                            // Unlike plain navigation, the callback sets the screen and then loads
                            // the report and refreshes all data. All three steps run only if the
                            // check lets the user open reports.
                            keyEvent.key == Key.F5 -> { 
                                appState.navigateAsSidebar(DesktopNavTarget.REPORTS) {
                                    currentNav = DesktopNavTarget.REPORTS; 
                                    appState.loadReport(); 
                                    appState.refreshAll();
                                }
                                true 
                            }
                            
                            keyEvent.key == Key.F6 -> { navigate(DesktopNavTarget.EXPENSES); true }
                            
                            // The flag and the window placement are flipped together here, in the
                            // menu bar and in the shell, so they stay in step. Leaving fullscreen
                            // returns to Floating, not Maximized.
                            keyEvent.key == Key.F11 -> { 
                                isFullscreen = !isFullscreen
                                windowState.placement = if (isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                                true 
                            }
                            
                            // Alt works with the top-row digit, the numpad digit or a letter
                            // alias. For example, Alt+1, Alt+NumPad1 and Alt+D all open the
                            // dashboard.
                            alt && (keyEvent.key == Key.One || keyEvent.key == Key.NumPad1 || keyEvent.key == Key.D) -> { navigate(DesktopNavTarget.DASHBOARD); true }
                            alt && (keyEvent.key == Key.Two || keyEvent.key == Key.NumPad2) -> { navigate(DesktopNavTarget.STAFF); true }
                            alt && (keyEvent.key == Key.Three || keyEvent.key == Key.NumPad3) -> { navigate(DesktopNavTarget.SHOPS); true }
                            alt && (keyEvent.key == Key.Four || keyEvent.key == Key.NumPad4 || keyEvent.key == Key.T) -> { navigate(DesktopNavTarget.STOCK_TRANSFER); true }
                            // Opens reports and loads the report like F5, but does not refresh all
                            // data.
                            alt && (keyEvent.key == Key.Five || keyEvent.key == Key.NumPad5 || keyEvent.key == Key.R) -> { appState.navigateAsSidebar(DesktopNavTarget.REPORTS) { currentNav = it; appState.loadReport() }; true }
                            // Ctrl is excluded for E so Ctrl+Alt+E falls through to the CA export
                            // toggle further down.
                            alt && (keyEvent.key == Key.Six || keyEvent.key == Key.NumPad6 || (keyEvent.key == Key.E && !ctrl)) -> { navigate(DesktopNavTarget.EXPENSES); true }
                            alt && (keyEvent.key == Key.Seven || keyEvent.key == Key.NumPad7 || keyEvent.key == Key.S) -> { navigate(DesktopNavTarget.SETTINGS); true }
                            
                            (alt && keyEvent.key == Key.N) || (alt && keyEvent.key == Key.B) -> { navigate(DesktopNavTarget.BILLING); true }
                            // Because Alt+N and Alt+B matched just above, only Alt+K reaches this
                            // branch.
                            alt && keyEvent.key == Key.K -> { navigate(DesktopNavTarget.KHATA); true }
                            alt && keyEvent.key == Key.P -> { navigate(DesktopNavTarget.PRODUCTS); true }
                            alt && keyEvent.key == Key.C -> { navigate(DesktopNavTarget.OWNER_CAPITAL); true }
                            // The dialog flag is raised inside the callback, so the give-udhaar
                            // dialog opens only if the Khata screen was allowed. Alt+J and Alt+A
                            // follow the same pattern for receive-jama and add-product.
                            alt && keyEvent.key == Key.U -> { appState.navigateAsSidebar(DesktopNavTarget.KHATA) { currentNav = it; appState.showGiveUdhaarDialog = true }; true }
                            alt && keyEvent.key == Key.J -> { appState.navigateAsSidebar(DesktopNavTarget.KHATA) { currentNav = it; appState.showReceiveJamaDialog = true }; true }
                            alt && keyEvent.key == Key.A -> { appState.navigateAsSidebar(DesktopNavTarget.PRODUCTS) { currentNav = it; appState.showAddProductDialog = true }; true }
                            
                            (alt || ctrl) && keyEvent.key == Key.G -> { appState.showGoToDialog = !appState.showGoToDialog; true }
                            // Toggles rather than opens, so the same keys also close the dialog.
                            ctrl && alt && keyEvent.key == Key.E -> { appState.showCaExportDialog = !appState.showCaExportDialog; true }
                            
                            // Reached only without Alt, since Alt+N was caught earlier. Both lead
                            // to billing.
                            ctrl && keyEvent.key == Key.N -> { navigate(DesktopNavTarget.BILLING); true }
                            // With items in the cart, the sale is completed and the new invoice is
                            // printed. Otherwise the first recent invoice is reprinted. If both
                            // are empty nothing happens, but the key is still consumed. This works
                            // on any screen.
                            ctrl && keyEvent.key == Key.P -> {
                                if (appState.cart.isNotEmpty()) {
                                    appState.completeSaleAndPrint { invoice ->
                                        appState.printInvoice(invoice)
                                    }
                                } else {
                                    if (appState.recentInvoices.isNotEmpty()) {
                                        appState.printInvoice(appState.recentInvoices.first())
                                    }
                                }
                                true
                            }
                            // Completes and prints only on the billing screen with a non-empty
                            // cart. Anywhere else Ctrl+S is swallowed without effect.
                            ctrl && keyEvent.key == Key.S -> {
                                if (currentNav == DesktopNavTarget.BILLING && appState.cart.isNotEmpty()) {
                                    appState.completeSaleAndPrint { invoice ->
                                        appState.printInvoice(invoice)
                                    }
                                }
                                true
                            }
                            // Ctrl+Alt+Comma also lands here, since no earlier branch tests Comma.
                            ctrl && keyEvent.key == Key.Comma -> { navigate(DesktopNavTarget.SETTINGS); true }
                            
                            // Escape closes the topmost open dialog or pending action
                            keyEvent.key == Key.Escape -> {
                                // Checks run in a fixed order, so one press closes only the first
                                // open item found. With help and Go To both open, the first Escape
                                // closes help and a second closes Go To. When nothing is open the
                                // branch returns false so Escape reaches the focused content.
                                if (showHelpDialog) { showHelpDialog = false; true }
                                else if (appState.showGoToDialog) { appState.showGoToDialog = false; true }
                                else if (appState.showCaExportDialog) { appState.showCaExportDialog = false; true }
                                else if (appState.showAddCustomerDialog) { appState.showAddCustomerDialog = false; true }
                                else if (appState.showGiveUdhaarDialog) { appState.showGiveUdhaarDialog = false; true }
                                else if (appState.showReceiveJamaDialog) { appState.showReceiveJamaDialog = false; true }
                                else if (appState.showAddProductDialog) { appState.showAddProductDialog = false; true }
                                else if (appState.showAddServiceDialog) { appState.showAddServiceDialog = false; true }
                                else if (appState.showAddExpenseDialog) { appState.showAddExpenseDialog = false; true }
                                else if (appState.editingProduct != null) { appState.editingProduct = null; true }
                                else if (appState.editingCustomer != null) { appState.editingCustomer = null; true }
                                else if (appState.showRecordGstPaymentDialog) { appState.showRecordGstPaymentDialog = false; true }
                                else if (appState.customerToDelete != null) { appState.customerToDelete = null; true }
                                else if (appState.productToDelete != null) { appState.productToDelete = null; true }
                                else if (appState.invoiceToDelete != null) { appState.invoiceToDelete = null; true }
                                else if (appState.expenseToDelete != null) { appState.expenseToDelete = null; true }
                                else if (appState.gstPaymentToDelete != null) { appState.gstPaymentToDelete = null; true }
                                else false
                            }
                            else -> false
                        }
                    } else {
                        // Key-up events are never consumed, so each shortcut fires once per press.
                        false
                    }
                }
            ) {
                // Sets the underlying AWT window's floor at 1024×640, below the 1280×800 starting
                // size. It runs on each recomposition of the window content.
                window.minimumSize = java.awt.Dimension(1024, 640)
                
                // Read once so the menu bar check and the effect key below agree.
                val currentUserAcc = appState.currentUserAccount
                // The menu bar is only shown once a user is logged in. Its items, like the key
                // shortcuts above, open a screen only if the staff permissions allow it.
                if (currentUserAcc != null) {
                    FendedorMenuBar(
                        onNavigate = navigate,
                        onNavigateReport = { reportType ->
                            appState.navigateAsSidebar(DesktopNavTarget.REPORTS) {
                                // The report type is set before the screen, and both change only
                                // when the check passes.
                                appState.activeReportType = reportType
                                currentNav = DesktopNavTarget.REPORTS
                            }
                        },
                        onNewBill = { navigate(DesktopNavTarget.BILLING) },
                        onPrint = { 
                            if (appState.cart.isNotEmpty()) {
                                // Same complete-or-reprint rule as Ctrl+P.
                                appState.completeSaleAndPrint { invoice -> appState.printInvoice(invoice) }
                            } else {
                                if (appState.recentInvoices.isNotEmpty()) {
                                    // Reprints the first entry of recentInvoices when the cart is
                                    // empty.
                                    appState.printInvoice(appState.recentInvoices.first())
                                }
                            }
                        },
                        onToggleFullscreen = {
                            isFullscreen = !isFullscreen
                            windowState.placement = if (isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                        },
                        onOpenGoTo = { appState.showGoToDialog = true },
                        onOpenCaExport = { appState.showCaExportDialog = true },
                        onOpenAgingAnalysis = { 
                            appState.navigateAsSidebar(DesktopNavTarget.REPORTS) {
                                // The AGING type and tab index 6 are set together, so the reports
                                // screen opens on that report.
                                appState.activeReportType = "AGING"
                                appState.selectedReportTab = 6
                                currentNav = DesktopNavTarget.REPORTS 
                            }
                        },
                        onOpenHelp = { showHelpDialog = true },
                        onOpenLicense = { appState.showActivationDialog = true },
                        onExit = ::exitApplication
                    )
                }
                // The menu bar comes and goes with sign-in while the window is already shown, so the
                // window is laid out again to make room for it (or to take the room back).
                LaunchedEffect(currentUserAcc != null) { window.revalidate() }
                
                // The theme wraps only the content; the menu bar above is composed outside it.
                FendedorDesktopTheme {
                    // The licence state is read fresh on each recomposition, so an update through
                    // onLicenseUpdated changes which branch is shown.
                    val license = appState.licenseInfo
                    // An expired trial or licence blocks the app until it is activated
                    val isTrialExpired = license.getLicenseState() == LicenseState.TRIAL_EXPIRED || license.getLicenseState() == LicenseState.LICENSED_EXPIRED
                    
                    // Licence expiry is checked before sign-in. A signed-in user with an expired
                    // licence also gets the dialog, while the menu bar stays, since it depends
                    // only on the user.
                    if (isTrialExpired) {
                        // onDismiss does nothing and isForced is true. The dialog stays until
                        // onLicenseUpdated changes the licence state.
                        DesktopActivationDialog(
                            licenseInfo = license,
                            onLicenseUpdated = { l -> appState.onLicenseUpdated(l) },
                            onDismiss = { },
                            isForced = true
                        )
                    } else if (appState.currentUserAccount == null) {
                        // Once onLoginSuccess sets currentUserAccount, recomposition replaces this
                        // screen with the shell and adds the menu bar.
                        DesktopLoginScreen(
                            onLoginSuccess = { user ->
                                appState.onLoginSuccess(user)
                            }
                        )
                    } else {
                        // The shell shares the navigate lambda and the help and fullscreen state
                        // with the key handler and menu bar. Its onPrintLast only reprints the
                        // latest invoice and never completes a sale, unlike Ctrl+P.
                        DesktopAppShell(
                            appState = appState,
                            currentNav = currentNav,
                            onNavigate = navigate,
                            onNewBill = { navigate(DesktopNavTarget.BILLING) },
                            onPrintLast = { 
                                if (appState.recentInvoices.isNotEmpty()) {
                                    // Reprints the first entry of recentInvoices; with an empty
                                    // list nothing happens.
                                    appState.printInvoice(appState.recentInvoices.first())
                                }
                            },
                            showHelpDialog = showHelpDialog,
                            onCloseHelpDialog = { showHelpDialog = false },
                            isFullscreen = isFullscreen,
                            onToggleFullscreen = {
                                isFullscreen = !isFullscreen
                                windowState.placement = if (isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                            }
                        )
                    }
                }
            }
    }
}
