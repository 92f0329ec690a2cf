/*
 * Sends the typed activation key to DesktopLicenseManager.activateWithKey and reports the outcome
 * through the caller's Compose states: loading is cleared, then a success message plus
 * onActivated, or an error message.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.AppLicenseInfo

internal suspend fun ActivationKeySubmit(
    inputCode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    onActivated: (AppLicenseInfo) -> Unit,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    val result = DesktopLicenseManager.activateWithKey(inputCode.value)
    // Cleared before inspecting the result, so loading ends on both success and failure.
    isLoading.value = false
    if (result.isSuccess) {
        val updated = result.getOrNull()!!
        successMessage.value = "Activated successfully! Valid for ${updated.getDaysRemaining()} days."
        onActivated(updated)
    }
    // A Result is either success or failure, so only one message is set; a null exception message
    // gets a generic fallback.
    result.exceptionOrNull()?.let { err ->
        errorMessage.value = err.message ?: "Activation failed. Please check the code."
    }
}
