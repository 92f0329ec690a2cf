/*
 * Draws one day-book voucher as a table row: time, type badge, reference number, party details,
 * status badge, then debit and credit amounts, with a divider below. The class keeps the list
 * being shown, a second list used only for row striping, and a shared time formatter. A lazy list
 * calls invoke once per item index. The stripe colour comes from the voucher's position in
 * filteredVouchers, not from itemIndex.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted

import java.text.SimpleDateFormat
import java.util.Date

/**
 * items is read by index in invoke, filteredVouchers only decides the stripe colour, and
 * timeFormat turns the voucher's millisecond time into the shown time text.
 */
internal class DesktopDayBookVoucherItem(
    private val items: List<DayBookVoucherEntry>,
    private val filteredVouchers: List<DayBookVoucherEntry>,
    private val timeFormat: SimpleDateFormat
) {
    /**
     * itemIndex must be a valid index into items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val voucher = items[itemIndex]
        // indexOf does a linear search by equality and returns the first match, so equal entries
        // share one stripe colour. Position 3 gives 3 % 2 == 1 and a tinted row, while position 2
        // stays white. A voucher absent from filteredVouchers yields -1, and -1 % 2 is -1 in
        // Kotlin, so that row is white.
        val rowBg = if (filteredVouchers.indexOf(voucher) % 2 == 1) Color(0xFFF8FAFC) else Color.White

        // Every column has a fixed width except party details, which takes the leftover space
        // through weight(1f), so columns line up from row to row. The debit and credit cells show
        // an amount only when it is above zero, formatted to two decimals, so 1234.5 becomes
        // ₹1234.50. Zero or negative amounts show "-" in muted text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowBg)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Time
            Text(
                timeFormat.format(Date(voucher.time)),
                modifier = Modifier.width(75.dp),
                color = ThemeTextMuted,
                fontSize = 11.sp
            )

            // Type Badge
            Box(
                modifier = Modifier.width(120.dp)
            ) {
                // One badgeColor gives three shades: a 12% alpha fill, a 35% alpha border and
                // full-strength text.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = voucher.badgeColor.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, voucher.badgeColor.copy(alpha = 0.35f))
                ) {
                    Text(
                        voucher.voucherType,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = voucher.badgeColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }

            // Ref Number
            Text(
                voucher.voucherNumber,
                modifier = Modifier.width(95.dp),
                color = ThemeText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Party Details
            Column(modifier = Modifier.weight(1f)) {
                // A cancelled voucher's party name is muted so the row reads as inactive.
                Text(
                    voucher.partyName,
                    color = if (voucher.isCancelled) ThemeTextMuted else ThemeText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The second line appears only when the text has non-whitespace characters, and it
                // turns red for cancelled vouchers.
                if (voucher.balanceOrNotes.isNotBlank()) {
                    Text(
                        voucher.balanceOrNotes,
                        color = if (voucher.isCancelled) Color(0xFFEF4444) else ThemeTextMuted,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // Status Badge
            Box(modifier = Modifier.width(90.dp)) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFF1F5F9)
                ) {
                    // Cancellation takes priority over paymentMode and shows the fixed label in
                    // red.
                    Text(
                        if (voucher.isCancelled) "CANCELLED" else voucher.paymentMode,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (voucher.isCancelled) Color(0xFFEF4444) else ThemeTextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }

            // Debit Column
            Text(
                if (voucher.debitInflow > 0) "₹${"%.2f".format(voucher.debitInflow)}" else "-",
                modifier = Modifier.width(115.dp),
                color = if (voucher.debitInflow > 0) Color(0xFF16A34A) else ThemeTextMuted,
                fontSize = 12.sp,
                fontWeight = if (voucher.debitInflow > 0) FontWeight.Bold else FontWeight.Normal
            )

            // Credit Column
            Text(
                if (voucher.creditOutflow > 0) "₹${"%.2f".format(voucher.creditOutflow)}" else "-",
                modifier = Modifier.width(115.dp),
                color = if (voucher.creditOutflow > 0) Color(0xFFDC2626) else ThemeTextMuted,
                fontSize = 12.sp,
                fontWeight = if (voucher.creditOutflow > 0) FontWeight.Bold else FontWeight.Normal
            )
        }
        // The divider is emitted after the Row, so each item draws its row and then a thin line in
        // the same grey as the status badge.
        HorizontalDivider(color = Color(0xFFF1F5F9))
    }
}
