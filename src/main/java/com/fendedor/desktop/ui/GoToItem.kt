/*
 * Bundles one go-to entry's texts, category, icon and colour with its onAction callback.
 */
package com.fendedor.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class GoToItem(
    val title: String,
    val subtitle: String,
    val category: String,
    val icon: ImageVector,
    val iconColor: Color,
    val onAction: () -> Unit
)
