/*
 * Re-fetches the subscription from the cloud through DesktopLicenseManager and reports it through
 * the caller's Compose states. The renewal-checking flag is cleared first, then the message
 * depends on the fetched license state or on the failure.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.LicenseState

internal suspend fun ActivationRenewalCheck(
    isCheckingRenewal: MutableState<Boolean>,
    onActivated: (AppLicenseInfo) -> Unit,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    val res = DesktopLicenseManager.refreshSubscriptionFromCloud()
    isCheckingRenewal.value = false
    if (res.isSuccess) {
        val updated = res.getOrNull()!!
        val newDays = updated.getDaysRemaining()
        // A successful fetch alone is not enough; only LICENSED_ACTIVE sets the success message
        // and calls onActivated. Any other state is reported as not yet renewed.
        if (updated.getLicenseState() == LicenseState.LICENSED_ACTIVE) {
            successMessage.value = "Subscription refreshed successfully! Active for $newDays more day(s)."
            onActivated(updated)
        } else {
            errorMessage.value = "Subscription has not been renewed yet in the mobile app."
        }
    }
    // Covers network or cloud failures, using the exception message when present.
    res.exceptionOrNull()?.let { err ->
        errorMessage.value = err.message ?: "Failed to connect to cloud."
    }
}
