package com.fendedor.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeCardBgSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Locale

/** Owner capital: the summary, investments and drawings, and deleting a record. */
@Composable
fun OwnerCapitalScreen(appState: DesktopAppState) {
    LaunchedEffect(Unit) { appState.loadCapitalRecords() }
    val s = appState.capitalSummary
    val records = appState.capitalRecords
    val sdf = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US) }
    val recordToDelete = remember { mutableStateOf<OwnerCapitalRecord?>(null) }
    var entryType by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenHeader("Owner Capital", "Money the owner puts in and draws out") {
            Button(onClick = { entryType = "INVESTMENT" }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))) { Text("+ Invest") }
            Button(onClick = { entryType = "DRAWING" }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF97316))) { Text("- Draw") }
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf(
                "Total Invested" to s.totalInvested, "Total Drawn" to s.totalWithdrawn,
                "Net (before profit)" to s.totalInvested - s.totalWithdrawn,
                "Profit" to s.netProfit, "Net (with profit)" to s.netCapital
            ).forEach { (label, value) ->
                Column(Modifier.weight(1f).background(ThemeCardBg, RoundedCornerShape(8.dp)).padding(12.dp)) {
                    Text(label, color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text("₹ ${String.format(Locale.US, "%.2f", value)}", color = ThemeText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxWidth().background(ThemeCardBg, RoundedCornerShape(8.dp))) {
            Row(Modifier.fillMaxWidth().background(ThemeCardBgSubtle).padding(horizontal = 16.dp, vertical = 8.dp)) {
                listOf("Date" to 1.8f, "Type" to 1.8f, "Mode" to 1.2f, "Notes" to 2.5f, "By" to 1.4f, "Amount" to 1.5f).forEach { (h, w) ->
                    Text(h, Modifier.weight(w), color = ThemeTextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Text("", Modifier.width(60.dp))
            }
            if (records.isEmpty()) Text("No capital entries yet.", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.padding(16.dp))
            val row = OwnerCapitalRecordItem(records, sdf, recordToDelete)
            LazyColumn {
                items(records.size, key = { records[it].id }) { i -> row(this, i) }
            }
        }
    }

    entryType?.let { type -> CapitalEntryDialog(type, onSave = { amount, mode, notes -> appState.addCapitalTransaction(amount, type, mode, notes); entryType = null }, onDismiss = { entryType = null }) }
    recordToDelete.value?.let { rec ->
        ConfirmDialog(
            title = "Delete Capital Entry",
            message = "Delete this ${rec.type.lowercase()} of ₹ ${String.format(Locale.US, "%.2f", rec.amount)}?",
            onConfirm = { appState.deleteCapitalRecord(rec.id); recordToDelete.value = null },
            onDismiss = { recordToDelete.value = null }
        )
    }
}

@Composable
private fun CapitalEntryDialog(type: String, onSave: (Double, String, String) -> Unit, onDismiss: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("CASH") }
    var notes by remember { mutableStateOf("") }
    val value = amount.toDoubleOrNull()
    FormDialog(
        title = if (type == "INVESTMENT") "Invest Capital" else "Owner Drawing",
        confirmEnabled = value != null && value > 0,
        onConfirm = { onSave(value!!, mode, notes) },
        onDismiss = onDismiss
    ) {
        OutlinedTextField(amount, { amount = it }, label = { Text("Amount (₹)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("CASH", "UPI", "BANK").forEach { m -> FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m) }) }
        }
        OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}
