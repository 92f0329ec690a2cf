package com.fendedor.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.util.DesktopVisitingCardGenerator
import com.fendedor.desktop.viewmodel.DesktopAppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The shop's visiting card, front and back, from the business profile: save either side as PNG, print both. */
@Composable
fun VisitingCardScreen(appState: DesktopAppState) {
    val profile = appState.businessProfile
    var proprietor by remember(profile.shopkeeperName) { mutableStateOf(profile.shopkeeperName) }
    val front = remember(profile, proprietor) { DesktopVisitingCardGenerator.renderFrontImage(profile, proprietor).toComposeImageBitmap() }
    val back = remember(profile) { DesktopVisitingCardGenerator.renderBackImage(profile).toComposeImageBitmap() }
    fun save(isFront: Boolean) {
        DesktopVisitingCardGenerator.exportVisitingCardPng(profile, proprietor, isFront)?.let { appState.statusMessage = "Visiting card saved to ${it.absolutePath}" }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader("Visiting Card", "Made from the store profile in Settings") {
            OutlinedButton(onClick = { save(true) }) { Text("Save Front PNG") }
            OutlinedButton(onClick = { save(false) }) { Text("Save Back PNG") }
            Button(onClick = { appState.scope.launch(Dispatchers.IO) { DesktopVisitingCardGenerator.printVisitingCard(profile, proprietor) } },
                colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)) { Text("Print") }
        }
        OutlinedTextField(proprietor, { proprietor = it }, label = { Text("Proprietor name on the card") }, singleLine = true, modifier = Modifier.width(360.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Front", color = ThemeTextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Image(front, "Card front", Modifier.padding(top = 4.dp).aspectRatio(1050f / 600f))
            }
            Column(Modifier.weight(1f)) {
                Text("Back", color = ThemeTextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Image(back, "Card back", Modifier.padding(top = 4.dp).aspectRatio(1050f / 600f))
            }
        }
    }
}
