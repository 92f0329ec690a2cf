/*
 * Draws the label for one tax-rate menu entry and bolds it when the rate equals the item's current
 * tax percentage.
 */
package com.fendedor.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.CartItem

class TaxRateLabel(
    private val rate: Double,
    private val halfStr: String,
    private val item: CartItem
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (rate == 0.0) "0% (Exempt / Nil)" else "${rate.toInt()}% (CGST $halfStr + SGST $halfStr)",
            fontSize = 12.sp,
            fontWeight = if (item.taxPercentage == rate) FontWeight.Bold else FontWeight.Normal
        )
    }
}
