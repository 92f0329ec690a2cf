/*
 * Draws one row of a product table inside a lazy list. The class holds the product list, a flag
 * for the purchase-price column and the app state, and is invoked once per row with that row's
 * index. The business profile in that state decides which optional fields are shown: category,
 * SKU, HSN or SAC. Edit and delete clicks go to action objects built from the state and the row's
 * product.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

internal class DesktopProductsItemContent(
    private val items: List<Product>,
    private val showPurchase: Boolean,
    private val state: DesktopAppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val p = items[index]
        // Only the exact string "SERVICE" marks a service, so any other value, including a
        // different case, is drawn as goods.
        val isService = p.type == "SERVICE"
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With the purchase column, the weights are 0.26+0.10+0.20+0.12+0.12+0.10+0.10 = 1.00.
            // Without it they are 0.35+0.10+0.23+0.12+0.10+0.10 = 1.00, because the name and code
            // columns take up the dropped 0.12.
            Column(modifier = Modifier.weight(if (showPurchase) 0.26f else 0.35f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(p.name, color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The category line needs both the profile flag and a non-blank category.
                if (state.businessProfile.showProductCategory && p.category.isNotBlank()) {
                    Text(p.category, color = ThemeTextMuted, fontSize = 10.sp)
                }
            }
            Box(modifier = Modifier.weight(0.10f), contentAlignment = Alignment.TopStart) {
                Surface(shape = RoundedCornerShape(4.dp), color = if (isService) Color(0xFFDBEAFE) else Color(0xFFE8F5E9)) {
                    // The label is built and then invoked as a composable, on a blue tint for
                    // services and a green tint for goods.
                    ProductTypeLabel(p, isService)()
                }
            }
            // Services can show only a SAC code. Goods join SKU and HSN with " | ", so SKU "A1"
            // and HSN "1006" give "SKU: A1 | HSN: 1006 (…%)". When a flag is off or a field is
            // blank, that part is left out, and "-" is shown if nothing remains.
            val codeDisplay = if (isService) {
                if (state.businessProfile.showServiceSac && p.sacCode.isNotBlank()) "SAC: ${p.sacCode} (${p.taxPercentage}%)" else "-"
            } else {
                val parts = mutableListOf<String>()
                if (state.businessProfile.showProductSku && p.sku.isNotBlank()) parts.add("SKU: ${p.sku}")
                if (state.businessProfile.showProductHsn && p.hsnCode.isNotBlank()) parts.add("HSN: ${p.hsnCode} (${p.taxPercentage}%)")
                if (parts.isEmpty()) "-" else parts.joinToString(" | ")
            }
            Text(codeDisplay, modifier = Modifier.weight(if (showPurchase) 0.20f else 0.23f), color = ThemeTextMuted, fontSize = 11.sp)
            // The purchase price appears only when the flag is set, and it takes the same 0.12
            // weight as the rate column.
            if (showPurchase) { Text("₹ ${p.purchasePrice}", modifier = Modifier.weight(0.12f), color = ThemeTextMuted, fontSize = 12.sp) }
            Text("₹ ${p.rate}", modifier = Modifier.weight(0.12f), color = FendeDorRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A stock of 10.0 with unit "kg" shows as "10 kg", and 8.5 shows as "8.5 kg".
            val stockText = if (isService) "Unlimited" else "${plainNumber(p.currentStock)} ${p.unit}"
            // Goods with a stock of 10 or less are highlighted in red; services never run low.
            val stockColor = if (isService || p.currentStock > 10) Color(0xFF2E7D32) else Color(0xFFDC2626)
            Text(stockText, modifier = Modifier.weight(0.10f), color = stockColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            Row(modifier = Modifier.weight(0.10f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The action is kept across recompositions and rebuilt only when the state or the
                // product changes. Because it is passed as onClick, it must be callable as a
                // function with no arguments.
                val onEdit = remember(state, p) { EditProductAction(state, p) }
                IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Edit, "Edit", tint = ThemeTextMuted, modifier = Modifier.size(16.dp)) }
                val onDelete = remember(state, p) { DeleteProductAction(state, p) }
                IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp)) }
            }
        }
        // A divider follows every row, the last one included.
        HorizontalDivider(color = ThemeBorderSubtle)
    }
}

/** A whole number without its decimal, a fractional one with it: 10.0 gives "10", 8.5 gives "8.5". */
internal fun plainNumber(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
