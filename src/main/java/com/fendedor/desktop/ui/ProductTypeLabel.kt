/*
 * Shows a product's type text as a small bold label with padding on each side. Its color comes
 * only from the isService flag that the caller passes in, not from the type text.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.Product

internal class ProductTypeLabel(
    private val product: Product,
    private val isService: Boolean
) {
    @Composable
    operator fun invoke() {
        // If isService is true the first color is used, and otherwise the second.
        Text(
            text = product.type,
            color = if (isService) Color(0xFF1E40AF) else Color(0xFF2E7D32),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
