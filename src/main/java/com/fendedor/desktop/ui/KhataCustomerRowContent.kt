/*
 * Shows one customer row in a khata list, with name and phone on the left and the balance with a
 * status label on the right. The caller supplies isUdhaar and isJama, and the row never reads a
 * sign from the balance itself. Colour and label check udhaar first, then jama, and otherwise fall
 * back to a muted settled look.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.KhataUdhaarRed
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import java.util.Locale
import kotlin.math.abs

internal class KhataCustomerRowContent(
    private val cust: Customer,
    private val isUdhaar: Boolean,
    private val isJama: Boolean,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(12.dp)
        ) {
            // weight(1f) gives the name column all leftover width, which pushes the balance column
            // to the right edge at its natural width.
            Column(modifier = Modifier.weight(1f)) {
                androidx.compose.material3.Text(
                    text = cust.name,
                    color = ThemeText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // isBlank counts a whitespace-only phone as missing, so it shows "No phone".
                val phoneText = if (!cust.phone.isBlank()) "Ph: " + cust.phone else "No phone"
                androidx.compose.material3.Text(text = phoneText, color = ThemeTextMuted, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // abs drops the sign, so -250.5 and 250.5 both print "250.50". Locale.US keeps a
                // dot as the decimal separator on any system locale.
                val formatted = String.format(Locale.US, "%.2f", abs(cust.khataBalance))
                val balanceText = "₹ $formatted"
                var stateColor = if (isUdhaar) KhataUdhaarRed else if (isJama) KhataJamaGreen else ThemeTextMuted
                androidx.compose.material3.Text(
                    text = balanceText,
                    color = stateColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // If both flags are true, udhaar wins. "Settled (0.00)" is fixed text, not read
                // from the balance.
                val statusText = if (isUdhaar) "Due (Receivable)" else if (isJama) "Advance (Credit)" else "Settled (0.00)"
                stateColor = if (isUdhaar) KhataUdhaarRed else if (isJama) KhataJamaGreen else ThemeTextMuted
                androidx.compose.material3.Text(
                    text = statusText,
                    color = stateColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
