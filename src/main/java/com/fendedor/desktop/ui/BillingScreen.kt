package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Billing / POS screen, shown by DesktopAppShell for DesktopNavTarget.BILLING (placeholder: title only). */
@Composable
fun BillingScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.BILLING)
}
