/*
 * Draws one row of an aging-analysis list: customer name and phone, a colored risk badge, total
 * due, oldest pending date, days overdue, and two action buttons. The item's overdueBracket sets
 * the badge colors and label and the days-overdue text color, and CRITICAL also turns the amount
 * red. The Info button selects the customer on the shared DesktopAppState and writes a summary to
 * its statusMessage. The message button passes the same date string and overdue count to
 * DesktopWhatsAppHelper, and a divider closes each row.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.AgingBracket
import com.fendedor.desktop.data.model.CustomerAgingReportItem
import com.fendedor.desktop.theme.FendeDorAccent
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.util.DesktopWhatsAppHelper
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The LazyItemScope receiver means this can only be called with that scope in hand, such as from a
 * lazy list's item content block.
 */
@Composable
fun LazyItemScope.DesktopAgingAnalysisItem(item: CustomerAgingReportItem, state: DesktopAppState) {
    // The formatter is created again on every recomposition. Its output string is reused in the
    // status message and the reminder, so all three show the same day-month-year text.
    val fmtDate = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    val oldestDateStr = fmtDate.format(Date(item.oldestPendingDate))

    // Pre-calculate risk labels and chip color configurations
    val bracket = item.overdueBracket

    // The when is used as a value over an enum, so it must cover every AgingBracket. A new bracket
    // will not compile until it has a color pair and label here. The labels are fixed text and are
    // not built from daysOverdue.
    val (bracketBgColor, bracketTextColor, riskLabel) = when (bracket) {
        AgingBracket.SAFE -> Triple(Color(0xFFDCFCE7), Color(0xFF15803D), "0-30d (Safe)")
        AgingBracket.MODERATE -> Triple(Color(0xFFFEF3C7), Color(0xFFB45309), "31-60d (Due)")
        AgingBracket.HIGH_RISK -> Triple(Color(0xFFFFEDD5), Color(0xFFC2410C), "61-90d (High Risk)")
        AgingBracket.CRITICAL -> Triple(Color(0xFFFEE2E2), Color(0xFFB91C1C), "90d+ CRITICAL")
    }

    // The weights 0.28, 0.18, 0.16, 0.14, 0.12 and 0.12 sum to 1.0. Each child gets that share of
    // the width left after padding, so changing one weight changes the others' relative size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Customer Details (Col weight ~0.28f)
        Column(
            modifier = Modifier.weight(0.28f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.customer.name,
                color = ThemeText,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // With a blank phone, only the name is shown. Because the Row centers vertically, the
            // name then sits mid-row rather than at the top.
            if (item.customer.phone.isNotBlank()) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon has no content description because the phone number next to it
                    // carries the meaning.
                    Icon(
                        Icons.Default.Phone,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = ThemeTextMuted
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = item.customer.phone,
                        color = ThemeTextMuted,
                        fontSize = 10.sp
                    )
                }
            }
        }

        // Risk Bracket Badge (Col weight ~0.18f)
        Row(
            modifier = Modifier.weight(0.18f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The Surface wraps its text, so the badge width follows the label length up to the
            // 0.18 share.
            Surface(
                color = bracketBgColor,
                shape = RoundedCornerShape(4.dp),
                modifier = Modifier.padding(vertical = 1.dp)
            ) {
                // With one line and an ellipsis, a long label such as the high-risk one is cut
                // rather than wrapped when the column is narrow.
                Text(
                    text = riskLabel,
                    color = bracketTextColor,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Amount (Col weight ~0.16f)
        Text(
            "₹ ${String.format(Locale.US, "%.2f", item.totalDue)}",
            modifier = Modifier.weight(0.16f),
            color = if (item.overdueBracket == AgingBracket.CRITICAL) Color(0xFFDC2626) else ThemeText,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            textAlign = TextAlign.End
        )

        // Date (Col weight ~0.14f)
        Text(
            oldestDateStr,
            modifier = Modifier.weight(0.14f),
            color = ThemeTextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )

        // Days Overdue (Col weight ~0.12f)
        Row(
            modifier = Modifier.weight(0.12f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center
        ) {
            // The count takes the badge's text color, but the bracket comes from the item rather
            // than from this number. The two agree only if the data behind item keeps them
            // consistent.
            Text(
                "${item.daysOverdue} Days",
                color = bracketTextColor,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp
            )
        }

        // Actions (Col weight ~0.12f)
        Row(
            modifier = Modifier.weight(0.12f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // The customer is selected first, then the status text is set. The amount uses %.2f
            // with Locale.US, so 1234.5 shows as "₹ 1234.50", with a dot and no grouping.
            IconButton(
                onClick = {
                    state.selectCustomer(item.customer)
                    state.statusMessage = "${item.customer.name}: ₹ ${String.format(Locale.US, "%.2f", item.totalDue)} due, oldest unpaid since $oldestDateStr (${item.daysOverdue} days), ${item.pendingTransactionsCount} pending entries"
                },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Default.Info, "Details", modifier = Modifier.size(16.dp), tint = ThemeTextMuted)
            }
            Spacer(Modifier.width(4.dp))
            // The business profile name is read from state when the button is clicked, not when
            // the row was composed.
            IconButton(
                onClick = { DesktopWhatsAppHelper.shareAgingReminder(item.customer, item.daysOverdue, oldestDateStr, state.businessProfile.name) },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Default.Sms, "WhatsApp reminder", modifier = Modifier.size(16.dp), tint = FendeDorAccent)
            }
        }
    }
    // The divider sits outside the Row, so it spans the full item width without the row's
    // horizontal padding.
    HorizontalDivider(color = Color(0xFFF1F5F9))
}
