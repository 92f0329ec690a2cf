package com.fendedor.desktop.ui

import androidx.compose.runtime.MutableState

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.util.DesktopFilePicker

import java.io.File

/**
 * The stored copy is keyed by the current profile id, and the caller saves its absolute path as
 * logoUri.
 */
internal suspend fun saveLogoFile(chosen: File, profile: MutableState<BusinessProfile>): File {
    return DesktopFilePicker.processAndStoreLogo(
        chosen,
        profile.value.id
    )
}
