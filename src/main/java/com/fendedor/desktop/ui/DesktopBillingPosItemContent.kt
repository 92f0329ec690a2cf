/*
 * Draws one cart line of the billing point-of-sale list as a row: product name and stock, a
 * quantity stepper, the rate, an optional GST rate chip, and the line amount with a remove button,
 * followed by a divider. A DesktopBillingPosItemContent is built with the cart list and the shared
 * DesktopAppState, and its invoke draws the line at a given index inside a lazy list item. Every
 * edit goes to the state through updateCartItemQuantity, removeCartItem or updateCartItemTax. The
 * row itself holds only whether its tax menu is open. Both the column widths and which amount is
 * shown depend on state.isGstEnabled.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeAccentLight
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.util.Locale

/**
 * Because invoke is declared as an operator extension on LazyItemScope, an instance is called like
 * a function with an index, and only from code that already has a LazyItemScope receiver.
 */
internal class DesktopBillingPosItemContent(
    private val items: List<CartItem>,
    private val state: DesktopAppState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within the list passed to the constructor, or items[index] throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // The column weights add up to 1.0 in both modes: with GST they are 0.35 + 0.2 + 0.15 +
        // 0.15 + 0.15, and without it 0.45 + 0.2 + 0.15 + 0.2. The space the tax chip would take
        // goes to the name and amount columns instead.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(if (state.isGstEnabled) 0.35f else 0.45f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(item.product.name, color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("Stock: ${item.product.currentStock} ${item.product.unit}", color = ThemeTextMuted, fontSize = 10.sp)
            }
            
            Row(
                modifier = Modifier.weight(0.2f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // At quantity 1 or below, decrementing removes the line instead of setting
                // quantity 0. Otherwise only the quantity changes, so the line's customRate stays.
                IconButton(
                    onClick = { if (item.quantity > 1) state.updateCartItemQuantity(item, -1.0) else state.removeCartItem(item) },
                    modifier = Modifier.size(24.dp)
                ) { Icon(Icons.Default.Remove, contentDescription = null, tint = ThemeAccentLight, modifier = Modifier.size(16.dp)) }
                
                Text(plainNumber(item.quantity), color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
                
                // Increment adds 1 and keeps the custom rate, as the decrement does. No upper
                // bound against currentStock is applied here.
                IconButton(
                    onClick = { state.updateCartItemQuantity(item, 1.0) },
                    modifier = Modifier.size(24.dp)
                ) { Icon(Icons.Default.Add, contentDescription = null, tint = ThemeAccentLight, modifier = Modifier.size(16.dp)) }
            }
            
            // The rate is interpolated as it stands, with no fixed number of decimal places,
            // unlike the amount at the end of the row.
            Text("₹ ${item.customRate}", color = ThemeText, fontSize = 13.sp, modifier = Modifier.weight(0.15f))
            
            if (state.isGstEnabled) {
                // Per-item GST rate chip with a selection menu
                var showItemTaxMenu by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier.weight(0.15f),
                    contentAlignment = Alignment.TopStart
                ) {
                    val shape = RoundedCornerShape(6.dp)
                    // Clipping before clickable keeps the press ripple inside the rounded corners.
                    // A positive taxPercentage gives an accent fill with a red border, and any
                    // other value gives the neutral fill and border.
                    Surface(
                        modifier = Modifier
                            .clip(shape)
                            .clickable { showItemTaxMenu = true },
                        shape = shape,
                        color = if (item.taxPercentage > 0) ThemeAccentLight else Color(0xFFF1F5F9),
                        border = BorderStroke(1.dp, if (item.taxPercentage > 0) FendeDorRed else ThemeBorder)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This test matches the one that picks the chip colours, so the icon
                            // tint and label always agree with the fill.
                            if (item.taxPercentage > 0) {
                                Icon(Icons.Default.ReceiptLong, contentDescription = null, modifier = Modifier.size(11.dp), tint = FendeDorRed)
                                Spacer(Modifier.width(3.dp))
                                // toInt drops any fraction, so 18.0 shows as 18%. Every rate the
                                // menu below offers is a whole number.
                                Text("${item.taxPercentage.toInt()}%", fontSize = 9.sp, fontWeight = FontWeight.SemiBold, color = FendeDorRed)
                            } else {
                                Icon(Icons.Default.ReceiptLong, contentDescription = null, modifier = Modifier.size(11.dp), tint = ThemeTextMuted)
                                Spacer(Modifier.width(3.dp))
                                Text("0%", fontSize = 9.sp, color = ThemeTextMuted)
                            }
                        }
                    }
                    
                    // The menu is declared inside the chip's Box, so it opens anchored to the
                    // chip. Both dismissing it and picking a rate set the flag back to false.
                    DropdownMenu(
                        expanded = showItemTaxMenu,
                        onDismissRequest = { showItemTaxMenu = false }
                    ) {
                        // These are the only rates the menu offers. Choosing one sets the line's
                        // tax rate.
                        listOf(0.0, 3.0, 5.0, 12.0, 18.0, 28.0).forEach { rate ->
                            DropdownMenuItem(
                                text = { 
                                    val labeled = when {
                                        // Zero is checked first so it gets a plain label in either
                                        // mode. When showGstSplit is false, the full rate is
                                        // labelled as IGST, so 12.0 shows as 12% IGST.
                                        rate == 0.0 -> "0%"
                                        // Under the regular scheme the rate is shown split evenly
                                        // into two halves. For example, 18.0 shows as
                                        // 9%CGST+9%SGST and 5.0 as 2.5%CGST+2.5%SGST.
                                        state.businessProfile.showGstSplit -> "${plainNumber(rate / 2)}%CGST+${plainNumber(rate / 2)}%SGST"
                                        else -> "${rate.toInt()}% IGST"
                                    }
                                    Text(labeled, fontSize = 11.sp)
                                },
                                onClick = {
                                    state.updateCartItemTax(item, rate)
                                    showItemTaxMenu = false
                                }
                            )
                        }
                    }
                }
            }
            
            // This column narrows from 0.2 to 0.15 when the tax column is present, which keeps the
            // weights summing to 1.0.
            Row(
                modifier = Modifier.weight(if (state.isGstEnabled) 0.15f else 0.2f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With GST on, the row shows item.total; with it off, it shows item.subTotal.
                // Locale.US keeps a dot as the decimal separator whatever the system locale, so
                // 1234.5 prints as ₹ 1234.50.
                Text("₹ ${String.format(Locale.US, "%.2f", if (state.isGstEnabled) item.total else item.subTotal)}", color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.width(6.dp))
                // This removes the line at any quantity. It is the same call the decrement button
                // makes once the quantity is at 1 or below.
                IconButton(onClick = { state.removeCartItem(item) }, modifier = Modifier.size(20.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Remove", tint = Color.Red, modifier = Modifier.size(14.dp))
                }
            }
        }
        // The divider is drawn after every row, including the last one in the list.
        HorizontalDivider(color = ThemeBorderSubtle)
    }
}
