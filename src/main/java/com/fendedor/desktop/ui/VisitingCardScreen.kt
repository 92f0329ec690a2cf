package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Visiting card screen, shown by DesktopAppShell for DesktopNavTarget.VISITING_CARD (placeholder: title only). */
@Composable
fun VisitingCardScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.VISITING_CARD)
}
