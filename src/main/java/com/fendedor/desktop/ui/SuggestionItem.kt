package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.theme.themeBorder
import com.fendedor.desktop.viewmodel.DesktopAppState

/**
 * Renders one clickable suggestion card from items at the given index.
 */
class SuggestionItem(
    private val items: List<Any?>,
    private val state: DesktopAppState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry must be an Invoice; anything else throws ClassCastException here.
        val sug = items[index] as Invoice
        Surface(
            modifier = Modifier.clickable(
                onClick = remember(state, sug) { SuggestionClickAction(state, sug) }
            ),
            shape = RoundedCornerShape(6.dp),
            color = Color.White,
            border = BorderStroke(1.dp, themeBorder)
        ) {
            SuggestionSurfaceContent(sug)
        }
    }
}
