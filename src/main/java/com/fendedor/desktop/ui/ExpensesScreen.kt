package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Expenses screen, shown by DesktopAppShell for DesktopNavTarget.EXPENSES (placeholder: title only). */
@Composable
fun ExpensesScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.EXPENSES)
}
