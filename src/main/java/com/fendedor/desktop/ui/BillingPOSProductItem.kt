package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.theme.themeBorder
import com.fendedor.desktop.viewmodel.DesktopAppState

/**
 * Renders one product tile in a lazy list, looked up by index, so items must be the same list the
 * list was sized from.
 */
private class BillingPOSProductItem(
    private val items: List<Product>,
    private val state: DesktopAppState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val actionShape = RoundedCornerShape(8.dp)
        val actionBorder = BorderStroke(1.dp, themeBorder)
        // Clip uses the same 8.dp radius as the surface shape so the click ripple stays inside the
        // rounded border.
        val clipModifier = Modifier.clip(RoundedCornerShape(8.dp))
        // Keyed on state and item so the click handler is rebuilt only when either changes,
        // keeping the clickable modifier stable across recompositions.
        val clickAction = remember(state, item) {
            BillingPOSSelectProduct(state, item)
        }
        Surface(
            modifier = clipModifier.clickable(onClick = clickAction),
            shape = actionShape,
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = actionBorder,
        ) {
            BillingPOSProductBody(item)
        }
    }
}
