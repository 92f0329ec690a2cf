/*
 * Renders one invoice as a single row of a lazy list. The caller builds the object with the
 * invoice list, a date formatter and the app state, then calls it with a LazyItemScope and an
 * index. The row lays out seven weighted cells: a position badge, customer name, bill number,
 * date, total, a colour-coded payment-mode pill and a print button. Every cell reads from
 * items[index], and only the button calls back into state.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.viewmodel.DesktopAppState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DashboardInvoiceRow(val items: List<Invoice>, val df: SimpleDateFormat, val state: DesktopAppState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val inv = items[index]
        Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(androidx.compose.ui.graphics.Color(0xFFFAFAFA))
                .border(1.dp, androidx.compose.ui.graphics.Color(0xFFF1F5F9), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights are relative shares of the row width. They add up to 1.08, so each cell gets
            // its weight divided by 1.08; the name cell, for example, gets about 24%.
            Box(modifier = androidx.compose.ui.Modifier.weight(0.08f)) {
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(androidx.compose.ui.graphics.Color(0xFFFEF2F2))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    // Adding one gives a 1-based label, so index 0 shows "#1".
                    Text(
                        text = "#${index + 1}",
                        color = androidx.compose.ui.graphics.Color(0xFFEF4444),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A single line with an ellipsis keeps long names from making the row taller. The bill
            // number has no line limit and can wrap.
            Text(
                text = inv.customerName,
                modifier = androidx.compose.ui.Modifier.weight(0.26f),
                color = androidx.compose.ui.graphics.Color(0xFF1E293B),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = inv.billNumber,
                modifier = androidx.compose.ui.Modifier.weight(0.18f),
                color = androidx.compose.ui.graphics.Color(0xFFEF4444),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // inv.date is read as epoch milliseconds by Date(Long). The pattern and time zone come
            // from df.
            Text(
                text = df.format(Date(inv.date)),
                modifier = androidx.compose.ui.Modifier.weight(0.2f),
                color = androidx.compose.ui.graphics.Color(0xFF64748B),
                fontSize = 11.sp,
            )
            // Locale.US fixes a dot as the decimal separator whatever the system locale is. For
            // example, 1234.5 prints as "₹ 1234.50", with no grouping.
            Text(
                text = "₹ ${String.format(Locale.US, "%.2f", inv.grandTotal)}",
                modifier = androidx.compose.ui.Modifier.weight(0.16f),
                color = androidx.compose.ui.graphics.Color(0xFF0F172A),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )

            // Matching on the uppercased text makes "upi" and "Upi" get the UPI colours, while the
            // pill still shows the original spelling. Any unknown mode falls back to grey.
            val (modeBg, modeText) = when (inv.paymentMode.uppercase()) {
                "UPI" -> androidx.compose.ui.graphics.Color(0xFFDBEAFE) to androidx.compose.ui.graphics.Color(0xFF2563EB)
                "CASH" -> androidx.compose.ui.graphics.Color(0xFFDCFCE7) to androidx.compose.ui.graphics.Color(0xFF16A34A)
                "CREDIT" -> androidx.compose.ui.graphics.Color(0xFFFEE2E2) to androidx.compose.ui.graphics.Color(0xFFDC2626)
                else -> androidx.compose.ui.graphics.Color(0xFFF1F5F9) to androidx.compose.ui.graphics.Color(0xFF475569)
            }
            // The weight sits on the outer box so the inner pill wraps its text and stays
            // left-aligned within the cell.
            Box(modifier = androidx.compose.ui.Modifier.weight(0.12f)) {
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(modeBg)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = inv.paymentMode,
                        color = modeText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Box(modifier = androidx.compose.ui.Modifier.weight(0.08f), contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = remember(state, inv) { { state.printInvoice(inv) } },
                    modifier = androidx.compose.ui.Modifier.size(26.dp),
                ) {
                    // With a null contentDescription, the icon gets no accessibility label.
                    Icon(Icons.Default.Info, contentDescription = null)
                }
            }
        }
    }

}
