/*
 * Builds the dashboard from DesktopAppState. On entry it asks the state to load metrics, recent
 * bills and recent khata entries, then renders whatever those fields hold. A row of six metric
 * cards reads from the metrics object. Below it, two scrolling lists show recent bills and khata
 * entries side by side, with rows drawn by DashboardInvoiceRow and KhataTransactionItem. One
 * remembered date format is shared by both row builders.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.KhataUdhaarRed
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Locale

/** The Dashboard: today's figures, the recent bills and the recent khata entries. */
@Composable
fun DashboardScreen(appState: DesktopAppState) {
    // Keyed on Unit, so the three loads run once when the screen enters composition.
    LaunchedEffect(Unit) {
        appState.loadMetrics()
        appState.loadRecentInvoices()
        appState.loadRecentTransactions()
    }
    val m = appState.metrics
    // Remembered so the formatter is not rebuilt on each recomposition; both lists receive it.
    val df = remember { SimpleDateFormat("dd MMM, HH:mm", Locale.US) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenHeader("Dashboard", appState.businessProfile.name)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MetricCard("Today's Sales", rupees(m.todaySales), "${m.todayInvoiceCount} bill(s) today", ThemeText, Modifier.weight(1f))
            MetricCard("Cash in Hand", rupees(m.cashInHand), "cash bills", ThemeText, Modifier.weight(1f))
            MetricCard("Receivables", rupees(m.totalUdhaarDue), "udhaar, ${m.pendingCustomersCount} customer(s)", KhataUdhaarRed, Modifier.weight(1f))
            MetricCard("Advance (Jama)", rupees(m.totalJamaAdvance), "owed to customers", KhataJamaGreen, Modifier.weight(1f))
            // Products and services share one value separated by a slash; the low-stock count goes
            // in the note.
            MetricCard("Items", "${m.totalProductsCount} / ${m.totalServicesCount}", "products / services, ${m.lowStockCount} low stock", ThemeText, Modifier.weight(1f))
            MetricCard("Staff", "${m.totalStaffCount}", "members", ThemeText, Modifier.weight(1f))
        }
        // The two lists take the remaining height and split the width 1.5 to 1.2, about 56% to
        // 44%.
        Row(Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1.5f).background(ThemeCardBg, RoundedCornerShape(8.dp)).padding(12.dp)) {
                Text("Recent Bills", color = ThemeText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                val invoices = appState.recentInvoices
                if (invoices.isEmpty()) Text("No bills yet.", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                val row = DashboardInvoiceRow(invoices, df, appState)
                LazyColumn {
                    // Bills are keyed by id, and every row has the same content type, "invoice".
                    items(invoices.size, key = DashboardItemKey({ (it as Invoice).id }, invoices), contentType = DashboardItemContentType({ "invoice" }, invoices)) { i -> row(this, i) }
                }
            }
            Column(Modifier.weight(1.2f).background(ThemeCardBg, RoundedCornerShape(8.dp)).padding(12.dp)) {
                Text("Recent Khata Entries", color = ThemeText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                val entries = appState.recentTransactions
                if (entries.isEmpty()) Text("No khata entries yet.", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // Each entry is a pair. The row builder gets only the first elements, so its index
                // i lines up with entries[i]. The pair's second element is printed as a small
                // heading above that row.
                val row = KhataTransactionItem(entries.map { it.first }, df, appState)
                LazyColumn {
                    // Keyed by the transaction id in the pair's first element, which must be
                    // unique across entries.
                    items(entries.size, key = { entries[it].first.id }) { i ->
                        Text(entries[i].second, color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                        row(this, i)
                    }
                }
            }
        }
    }
}

@Composable
private fun MetricCard(title: String, value: String, note: String, valueColor: Color, modifier: Modifier) {
    Column(modifier.background(ThemeCardBg, RoundedCornerShape(8.dp)).padding(12.dp)) {
        Text(title, color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = valueColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(note, color = ThemeTextMuted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Uses the same two-decimal Locale.US format as the billing screen: 0.0 gives "₹ 0.00".
 */
private fun rupees(amount: Double) = "₹ ${String.format(Locale.US, "%.2f", amount)}"
