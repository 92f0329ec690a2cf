package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Dashboard screen, shown by DesktopAppShell for DesktopNavTarget.DASHBOARD (placeholder: title only). */
@Composable
fun DashboardScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.DASHBOARD)
}
