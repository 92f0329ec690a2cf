/*
 * Draws the GoToItem at a list index as a search-result row with an amber badge showing its
 * category. A click closes the dialog first, then runs the entry's own action. Any other entry
 * type makes the cast throw.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class GoToItemRowContent(
    private val items: List<Any?>,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index] as GoToItem
        SearchResultRow(
            title = item.title,
            subtitle = item.subtitle,
            badge = item.category,
            badgeColor = Color(0xFFF59E0B),
            icon = item.icon,
            iconColor = item.iconColor,
            onClick = remember(onDismiss, item) {{
                onDismiss()
                item.onAction()
            }}
        )
    }
}
