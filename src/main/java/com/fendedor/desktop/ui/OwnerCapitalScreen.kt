package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Owner capital screen, shown by DesktopAppShell for DesktopNavTarget.OWNER_CAPITAL (placeholder: title only). */
@Composable
fun OwnerCapitalScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.OWNER_CAPITAL)
}
