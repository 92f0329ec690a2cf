package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState

/** Multi-shop: every shop (BusinessProfile row), create, edit, switch the active one, delete. */
@Composable
fun ShopsScreen(appState: DesktopAppState) {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        ScreenHeader("Shops & Branches", "Active: ${appState.businessProfile.name} (#${appState.activeShopId})") {
            Button(onClick = { appState.showAddShopDialog = true }, colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)) { Text("Add Shop") }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(appState.allShops, key = { it.id }) { shop ->
                ShopRow(shop, isActive = shop.id == appState.activeShopId,
                    onSwitch = { appState.switchShop(shop.id) },
                    onEdit = { appState.editingShop = shop },
                    onDelete = { appState.shopToDelete = shop })
            }
        }
    }

    if (appState.showAddShopDialog) {
        ShopDialog(null, onSave = { appState.createShop(it) }, onDismiss = { appState.showAddShopDialog = false })
    }
    appState.editingShop?.let { shop ->
        ShopDialog(shop, onSave = { appState.updateShop(it) }, onDismiss = { appState.editingShop = null })
    }
    appState.shopToDelete?.let { shop ->
        ConfirmDialog("Delete shop", "Delete '${shop.name}' with all its bills, stock, customers and expenses? This cannot be undone.",
            onConfirm = { appState.deleteShop(shop.id) }, onDismiss = { appState.shopToDelete = null })
    }
}

@Composable
private fun ShopRow(shop: BusinessProfile, isActive: Boolean, onSwitch: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Surface(shape = RoundedCornerShape(8.dp), color = ThemeCardBg, border = BorderStroke(1.dp, if (isActive) KhataJamaGreen else ThemeBorder)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${shop.name}  #${shop.id}", color = ThemeText, fontWeight = FontWeight.SemiBold)
                Text(listOf(shop.address, shop.phone, shop.gstin).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "No address" }, color = ThemeTextMuted, fontSize = 12.sp)
                Text("Bill prefix: ${shop.invoicePrefix}", color = ThemeTextMuted, fontSize = 12.sp)
            }
            if (isActive) Text("Active", color = KhataJamaGreen, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
            else OutlinedButton(onClick = onSwitch) { Text("Switch") }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit", tint = ThemeTextMuted) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete", tint = FendeDorRed) }
        }
    }
}

@Composable
private fun ShopDialog(existing: BusinessProfile?, onSave: (BusinessProfile) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var address by remember { mutableStateOf(existing?.address ?: "") }
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    var gstin by remember { mutableStateOf(existing?.gstin ?: "") }
    var prefix by remember { mutableStateOf(existing?.invoicePrefix ?: "DL-") }
    FormDialog(
        title = if (existing == null) "Add Shop" else "Edit Shop",
        confirmEnabled = name.isNotBlank(),
        onConfirm = { onSave((existing ?: BusinessProfile(id = 0)).copy(name = name.trim(), address = address.trim(), phone = phone.trim(), gstin = gstin.trim().uppercase(), invoicePrefix = prefix.trim())) },
        onDismiss = onDismiss
    ) {
        OutlinedTextField(name, { name = it }, label = { Text("Shop name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(address, { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(gstin, { gstin = it }, label = { Text("GSTIN") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        OutlinedTextField(prefix, { prefix = it }, label = { Text("Bill number prefix") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}
