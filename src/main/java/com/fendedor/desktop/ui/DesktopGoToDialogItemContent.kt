/*
 * Renders one product row of the go-to dialog's lazy list; clicking it closes the dialog, switches
 * to billing and adds that product to the cart.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.util.Locale

internal class DesktopGoToDialogItemContent(
    private val items: List<Product>,
    private val onDismiss: () -> Unit,
    private val onNavigate: (DesktopNavTarget) -> Unit,
    private val state: DesktopAppState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws.
        val p = items[index]
        // Locale.US keeps the rate's decimal point a dot, so 12.5 shows as ₹12.50; the SKU part
        // appears only for a non-blank SKU, and SERVICE products get the blue badge.
        SearchResultRow(
            title = p.name,
            subtitle = "Rate: ₹${String.format(Locale.US, "%.2f", p.rate)} • Stock: ${p.currentStock} ${p.unit} ${if (p.sku.isNotBlank()) "• SKU: ${p.sku}" else ""}",
            badge = p.type,
            badgeColor = if (p.type == "SERVICE") Color(0xFF2563EB) else Color(0xFF047857),
            icon = Icons.Default.Inventory,
            iconColor = Color(0xFF3B82F6),
            onClick = {
                onDismiss()
                onNavigate(DesktopNavTarget.BILLING)
                state.addItemToCart(p)
            }
        )
    }
}
