package com.fendedor.desktop.ui

import androidx.compose.runtime.Composable
import com.fendedor.desktop.viewmodel.DesktopAppState

/** The Stock transfer screen, shown by DesktopAppShell for DesktopNavTarget.STOCK_TRANSFER (placeholder: title only). */
@Composable
fun StockTransferScreen(appState: DesktopAppState) {
    ScreenPlaceholder(DesktopNavTarget.STOCK_TRANSFER)
}
