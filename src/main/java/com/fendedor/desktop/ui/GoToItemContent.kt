/*
 * Renders one entry of a lazy list of go-to results by casting the item at the index and passing
 * its fields to the shared result row.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// One "go to" result; clicking it closes the dialog and runs the item's action.
class GoToItemContent(private val items: List<Any?>, private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list holds Any?, so this cast throws if the entry at this index is not a GoToItem.
        val gotoItem = items[index] as GoToItem
        SearchResultRow(
            title = gotoItem.title,
            subtitle = gotoItem.subtitle,
            badge = gotoItem.category,
            badgeColor = Color(0xFF64748B),
            icon = gotoItem.icon,
            iconColor = gotoItem.iconColor,
            onClick = {
                onDismiss()
                gotoItem.onAction()
            }
        )
    }
}
