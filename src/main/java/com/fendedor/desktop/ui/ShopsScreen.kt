package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Shops screen, shown by DesktopAppShell for DesktopNavTarget.SHOPS (placeholder: title only). */
@Composable
fun ShopsScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.SHOPS)
}
