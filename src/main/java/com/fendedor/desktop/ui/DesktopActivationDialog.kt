/*
 * Shows the licence state and lets the user enter an activation code or check for a renewal.
 * DesktopActivationDialog picks the container: a full-window box when forced, otherwise a dialog.
 * Both host the same ActivationPanel. The panel keeps its own input, busy flags and messages. It
 * starts ActivationKeySubmit or ActivationRenewalCheck in its coroutine scope with those holders,
 * and a new licence is reported through onLicenseUpdated. GuideStep draws one numbered line with
 * its number in a small circle.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.LicenseState
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.ThemeAccentLight
import com.fendedor.desktop.theme.ThemeBg
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeCardBgSubtle
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.launch

/**
 * Licence status, activation code entry and renewal check. Forced (expired trial or licence), it
 * fills the window and cannot be dismissed; only a successful activation lifts it.
 */
@Composable
fun DesktopActivationDialog(
    licenseInfo: AppLicenseInfo,
    onLicenseUpdated: (AppLicenseInfo) -> Unit,
    onDismiss: () -> Unit,
    isForced: Boolean
) {
    // When forced, there is no Dialog and no close button, so nothing here calls onDismiss. The
    // panel is centred over a window-filling background.
    if (isForced) {
        Box(Modifier.fillMaxSize().background(ThemeBg), contentAlignment = Alignment.Center) {
            ActivationPanel(licenseInfo, onLicenseUpdated, onDismiss, isForced)
        }
    } else {
        // Clicks outside do not close the optional dialog; onDismiss still runs from the close
        // button or another dismiss request.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false)) {
            ActivationPanel(licenseInfo, onLicenseUpdated, onDismiss, isForced)
        }
    }
}

@Composable
private fun ActivationPanel(licenseInfo: AppLicenseInfo, onLicenseUpdated: (AppLicenseInfo) -> Unit, onDismiss: () -> Unit, isForced: Boolean) {
    // The panel's state is remembered locally and lost when the panel leaves composition.
    val inputCode = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val isCheckingRenewal = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val days = licenseInfo.getDaysRemaining()
    // Every LicenseState gets a message and a colour. Days remaining are shown only for an active
    // trial and a non-lifetime licence.
    val (statusText, statusColor) = when (licenseInfo.getLicenseState()) {
        LicenseState.TRIAL_ACTIVE -> "Free trial: $days day(s) remaining" to ThemeText
        LicenseState.TRIAL_EXPIRED -> "Your ${licenseInfo.trialDays}-day free trial has ended. Activate to continue." to FendeDorRed
        LicenseState.LICENSED_ACTIVE -> (if (licenseInfo.isLifetime) "Licensed (${licenseInfo.subscriptionPlan}): lifetime" else "Licensed (${licenseInfo.subscriptionPlan}): $days day(s) remaining") to KhataJamaGreen
        LicenseState.LICENSED_EXPIRED -> "Your subscription has expired. Renew it or enter a new code." to FendeDorRed
    }

    Surface(modifier = Modifier.width(520.dp), shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, ThemeBorder), shadowElevation = 6.dp) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Software License & Activation", color = ThemeText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (!isForced) IconButton(onClick = onDismiss, content = ComposableSingletonsDesktopActivationScreenKt.lambda_1259387616)
            }
            Text(statusText, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = inputCode.value,
                onValueChange = { inputCode.value = it.trim().uppercase() },
                placeholder = ComposableSingletonsDesktopActivationScreenKt.lambda_213023554,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    Row {
                        // Pastes from the system clipboard. runCatching turns a missing or
                        // non-text clipboard into null, which leaves the field unchanged.
                        IconButton(onClick = {
                            val clip = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
                            if (clip != null) inputCode.value = clip.trim().uppercase()
                        }, content = ComposableSingletonsDesktopActivationScreenKt.lambda_2114181892)
                        // The clear button appears only while there is text to clear.
                        if (inputCode.value.isNotEmpty()) {
                            IconButton(onClick = { inputCode.value = "" }, content = ComposableSingletonsDesktopActivationScreenKt.lambda_1787434369)
                        }
                    }
                }
            )
            errorMessage.value?.let { Text(it, color = FendeDorRed, fontSize = 12.sp) }
            successMessage.value?.let { Text(it, color = KhataJamaGreen, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Old messages are cleared and the busy flag is set before the launch, so the
                // button disables at once. ActivationKeySubmit receives the holders and writes its
                // own outcome. Activate needs a non-blank code and no activation in progress; it
                // does not wait for a renewal check, so both can run together.
                Button(
                    onClick = {
                        isLoading.value = true
                        errorMessage.value = null
                        successMessage.value = null
                        scope.launch { ActivationKeySubmit(inputCode, isLoading, onLicenseUpdated, successMessage, errorMessage) }
                    },
                    enabled = !isLoading.value && inputCode.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)
                ) { Text(if (isLoading.value) "Activating..." else "Activate Desktop") }
                // The renewal check has its own busy flag but shares the success and error fields
                // with activation.
                OutlinedButton(
                    onClick = {
                        isCheckingRenewal.value = true
                        errorMessage.value = null
                        successMessage.value = null
                        scope.launch { ActivationRenewalCheck(isCheckingRenewal, onLicenseUpdated, successMessage, errorMessage) }
                    },
                    enabled = !isCheckingRenewal.value
                ) { Text(if (isCheckingRenewal.value) "Checking..." else "Check Renewal") }
            }
            Surface(shape = RoundedCornerShape(10.dp), color = ThemeCardBgSubtle, border = BorderStroke(1.dp, ThemeBorder)) {
                ComposableSingletonsDesktopActivationScreenKt.lambda_229445695()
            }
        }
    }
}

/** One numbered line of the activation guide. */
@Composable
internal fun GuideStep(number: String, text: String) {
    // Draws the number in an 18 dp circle, followed by the muted step text.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = CircleShape, color = ThemeAccentLight, modifier = Modifier.size(18.dp)) {
            Box(contentAlignment = Alignment.Center) { Text(number, color = FendeDorRed, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.width(8.dp))
        Text(text, color = ThemeTextMuted, fontSize = 12.sp)
    }
}
