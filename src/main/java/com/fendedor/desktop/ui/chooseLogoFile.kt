/*
 * Asks the desktop picker for a logo image file, or null.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.util.DesktopFilePicker

import java.io.File

internal suspend fun chooseLogoFile(): File? {
    return DesktopFilePicker.chooseImageFile("Select Store Logo Image")
}
