/*
 * Draws one ledger transaction as a card row inside a lazy list. An instance holds the transaction
 * list, a shared date formatter and the app state, and invoking it with an index draws the entry
 * at that index. The type string and description are reduced to paid-bill, jama and return flags,
 * which choose the signed amount label, its color, the fallback text and whether a PAID badge
 * shows. A transaction with a positive invoice id also gets a View button, whose click handler is
 * a PrintInvoiceCallback built from the state and that id.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.KhataTransaction
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds what every row needs, so one instance can serve as the item content for every index of the
 * list.
 */
internal class KhataTransactionItem(
    private val items: List<KhataTransaction>,
    private val df: SimpleDateFormat,
    private val state: DesktopAppState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val tx = items.get(index)
        val isJama = tx.type == "JAMA"
        // Matching ignores case, so a description such as "bill paid" marks even a JAMA entry as a
        // paid bill; the flags can overlap.
        val isPaidBill = tx.type == "INVOICE" || tx.description.contains("Paid", true)
        // Any description containing "return" in any case sets this flag, whatever the type.
        val isReturn = tx.type == "RETURN" || tx.description.contains("Return", true)

        // Paid invoices take precedence over the plain jama/return/credit badges
        val (typeLabel, amountColor) = when {
            // Because this branch comes first, a RETURN described as "Return paid" shows "Paid: ₹"
            // in green, not the amber return label.
            isPaidBill -> "Paid: ₹" to Color(0xFF2E7D32)
            isJama -> "+ ₹" to Color(0xFF2E7D32)
            isReturn -> "Return: ₹" to Color(0xFFD97706)
            else -> "- ₹" to Color(0xFFDC2626)
        }

        var rowModifier = Modifier.fillMaxWidth()
        // Added before clip and background, so this padding sits outside the card and spaces rows
        // apart.
        rowModifier = rowModifier.padding(vertical = 4.dp)  // Margin for separation

        // The card modifiers extend the row modifier, so the order is outer margin, then clip,
        // fill, border, then inner padding.
        var cardModifier = rowModifier
        cardModifier = cardModifier.clip(RoundedCornerShape(8.dp))
        cardModifier = cardModifier.background(Color(0xFFF8FAFC))
        cardModifier = cardModifier.border(1.dp, ThemeBorderSubtle, RoundedCornerShape(8.dp))
        // As the last step, this padding lies inside the border and keeps the content away from
        // the card edge.
        cardModifier = cardModifier.padding(horizontal = 14.dp, vertical = 10.dp)

        Row(
            modifier = cardModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column whatever width the amount row leaves, which pushes the
            // amount to the right edge.
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp),
            ) {
                val friendlyDesc = when {
                    // A non-blank description always wins. Otherwise any type other than JAMA,
                    // INVOICE or RETURN falls back to "Credit Sale".
                    tx.description.isNotBlank() -> tx.description
                    isJama -> "Payment Received"
                    isPaidBill -> "Invoice Sale (Paid)"
                    isReturn -> "Sales Return"
                    else -> "Credit Sale"
                }

                Text(text = friendlyDesc, color = ThemeText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // tx.date is passed to Date(long), so it is read as epoch milliseconds and
                    // then formatted with the supplied pattern.
                    val text = df.format(Date(tx.date))
                    Text(text = text, color = ThemeTextMuted, fontSize = 11.sp)

                    if (isPaidBill) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFFE8F5E9)
                        ) {
                             Text(
                                 text = "PAID",
                                 fontSize = 9.sp,
                                 fontWeight = FontWeight.Bold,
                                 color = if (isSystemInDarkTheme()) Color(0xFFA5D6A7) else Color(0xFF1B5E20),
                                 modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                             )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.US gives a dot separator, two decimals and no grouping, so 1234.5 becomes
                // "1234.50" and the label reads "+ ₹ 1234.50".
                val formattedAmount = String.format(Locale.US, "%.2f", tx.amount)
                val finalDisplayAmount = "$typeLabel $formattedAmount"

                Text(
                    text = finalDisplayAmount,
                    color = amountColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )

                val invId = tx.invoiceId
                // A null, zero or negative invoice id shows no button.
                if (invId != null && invId > 0) {
                    // Keyed on state and invId, so the same callback object is reused across
                    // recompositions until either of them changes.
                    val onClick = remember(state, invId) { PrintInvoiceCallback(state, invId) }
                    OutlinedButton(
                        modifier = Modifier.height(28.dp),
                        onClick = onClick,
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = FendeDorRed
                        ),
                        border = BorderStroke(1.dp, FendeDorRed),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        // The icon is marked decorative because the "View" text beside it already
                        // labels the button.
                        Icon(Icons.Rounded.Visibility, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("View", fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
