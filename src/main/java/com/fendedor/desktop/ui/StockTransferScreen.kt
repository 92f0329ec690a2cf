package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StockTransferRecord
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Moves stock of one product from one shop to another (transferStock) and lists the transfers. */
@Composable
fun StockTransferScreen(appState: DesktopAppState) {
    val shops = appState.allShops
    var fromId by remember { mutableStateOf(appState.activeShopId) }
    var toId by remember { mutableStateOf<Int?>(null) }
    var productId by remember { mutableStateOf<Int?>(null) }
    var qty by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The source shop's goods, read again after each transfer.
    val products by produceState(emptyList<Product>(), fromId, appState.stockTransfers, appState.products) {
        value = appState.repository.getProducts("", "PRODUCT", fromId)
    }
    val from = shops.find { it.id == fromId }
    val to = shops.find { it.id == toId }
    val product = products.find { it.id == productId }
    val quantity = qty.toDoubleOrNull()

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        ScreenHeader("Stock Transfer", "Move goods between your shops and godowns")
        Surface(shape = RoundedCornerShape(8.dp), color = ThemeCardBg, border = BorderStroke(1.dp, ThemeBorder)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Picker("From", from?.name, shops.map { it.id to it.name }, Modifier.weight(1f)) { fromId = it; productId = null }
                    Picker("To", to?.name, shops.filter { it.id != fromId }.map { it.id to it.name }, Modifier.weight(1f)) { toId = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Picker("Product", product?.let { "${it.name} (${it.currentStock} ${it.unit})" }, products.map { it.id to "${it.name} — ${it.currentStock} ${it.unit}" }, Modifier.weight(2f)) { productId = it }
                    OutlinedTextField(qty, { qty = it; result = null }, label = { Text("Quantity") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            appState.transferStock(from!!.id, from.name, to!!.id, to.name, product!!, quantity!!, notes.trim()) { ok, msg ->
                                result = ok to msg
                                if (ok) { qty = ""; notes = "" }
                            }
                        },
                        enabled = from != null && to != null && to.id != from.id && product != null && quantity != null && quantity > 0,
                        colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)
                    ) { Text("Transfer Stock") }
                    result?.let { (ok, msg) -> Text(msg, color = if (ok) KhataJamaGreen else FendeDorRed, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp)) }
                }
            }
        }
        Text("Transfer history", color = ThemeText, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
        if (appState.stockTransfers.isEmpty()) Text("No transfers yet.", color = ThemeTextMuted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(appState.stockTransfers, key = { it.id }) { TransferRow(it) }
        }
    }
}

@Composable
private fun Picker(label: String, selected: String?, options: List<Pair<Int, String>>, modifier: Modifier, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected ?: "choose…"}", color = if (selected == null) ThemeTextMuted else ThemeText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (options.isEmpty()) DropdownMenuItem(text = { Text("Nothing to choose", color = ThemeTextMuted) }, onClick = { open = false })
            options.forEach { (id, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { onPick(id); open = false }) }
        }
    }
}

@Composable
private fun TransferRow(t: StockTransferRecord) {
    Surface(shape = RoundedCornerShape(8.dp), color = ThemeCardBg, border = BorderStroke(1.dp, ThemeBorder)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${t.transferNumber}  ${t.productName}: ${t.quantity} ${t.unit}", color = ThemeText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text("${t.fromShopName} → ${t.toShopName}" + (if (t.notes.isNotBlank()) " • ${t.notes}" else ""), color = ThemeTextMuted, fontSize = 12.sp)
            }
            Text(SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(t.date)) + (if (t.transferBy.isNotBlank()) "\nby ${t.transferBy}" else ""), color = ThemeTextMuted, fontSize = 11.sp)
        }
    }
}
