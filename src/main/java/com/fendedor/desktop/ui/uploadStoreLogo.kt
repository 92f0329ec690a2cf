/*
 * Runs the store logo upload: it raises isUploadingLogo, picks a file on the IO dispatcher, stores
 * a processed copy, then writes that copy's absolute path into the profile and persists it. A
 * failure in either step is logged and reported through statusMessage.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.viewmodel.DesktopAppState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadStoreLogo(
    state: DesktopAppState,
    isUploadingLogo: MutableState<Boolean>,
    profile: MutableState<BusinessProfile>
) {
    // Set before any work so the flag covers both IO steps; the finally block clears it on every
    // exit, including the early return.
    isUploadingLogo.value = true

    try {
        // Both a null from the picker and a caught failure end the upload through the elvis
        // return, before anything is stored.
        val chosen = try {
            withContext(Dispatchers.IO) {
                chooseLogoFile()
            }
        } catch (e: Throwable) {
            System.err.println("[LogoUpload] Failed: ${e.message}")
            state.statusMessage = "Logo upload failed: ${e.message ?: "Invalid image file"}"
            null
        } ?: return

        try {
            val storedLogo = withContext(Dispatchers.IO) {
                saveLogoFile(chosen, profile)
            }

            // This runs only after the store succeeds, so a failed save leaves logoUri and the
            // persisted profile unchanged.
            profile.value = profile.value.copy(
                logoUri = storedLogo.absolutePath
            )

            state.updateBusinessProfile(profile.value)
            state.statusMessage = "Store logo uploaded & updated successfully!"
        } catch (e: Throwable) {
            System.err.println("[LogoUpload] Failed: ${e.message}")
            state.statusMessage = "Logo upload failed: ${e.message ?: "Invalid image file"}"
        }
    } finally {
        isUploadingLogo.value = false
    }
}
