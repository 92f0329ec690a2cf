/*
 * Draws one product tile in a lazy list as a white, bordered, clickable surface for the product at
 * the given index. Clicking runs a BillingPOSSelectProduct, which calls addItemToCart on the
 * shared DesktopAppState. The tile body shows the product's name, rate and stock.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.util.Locale

internal class BillingPOSProductItem(
    private val items: List<Product>,
    private val state: DesktopAppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index outside the list throws
        // IndexOutOfBoundsException.
        val item = items[index]
        val actionShape = RoundedCornerShape(8.dp)
        val actionBorder = BorderStroke(1.dp, ThemeBorder)
        // Clipping with the same 8dp corners before clickable keeps the click ripple inside the
        // rounded border.
        val clipModifier = Modifier.clip(RoundedCornerShape(8.dp))
        // Keyed on state and item, so one click handler is reused across recompositions and
        // rebuilt only when either of them changes.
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

/** Click on a product tile: one more of it in the cart. */
internal class BillingPOSSelectProduct(private val state: DesktopAppState, private val product: Product) : () -> Unit {
    override fun invoke() {
        state.addItemToCart(product)
    }
}

/** Tile body: name, rate and stock (services keep no stock). */
@Composable
private fun BillingPOSProductBody(item: Product) {
    Column(modifier = Modifier.padding(10.dp)) {
        Text(item.name, color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        // Locale.US with two decimals gives a dot separator on any system locale, so a rate of
        // 12.5 shows as "₹ 12.50".
        Text("₹ ${String.format(Locale.US, "%.2f", item.rate)}", color = FendeDorRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Only the exact string "SERVICE" hides stock; any other type shows, for example, "Stock:
        // 5 kg".
        Text(if (item.type == "SERVICE") "Service" else "Stock: ${item.currentStock} ${item.unit}", color = ThemeTextMuted, fontSize = 10.sp)
    }
}
