/*
 * Copies the database to the given file through DesktopDatabase and reports success or failure in
 * the app's status message.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.db.DesktopDatabase
import java.io.File

fun backupDatabase(targetFile: File, appState: DesktopAppState) {
    val success = DesktopDatabase.backupDatabaseTo(targetFile)
    if (success) {
        appState.statusMessage = "Database backup saved successfully to ${targetFile.name}!"
    } else {
        appState.statusMessage = "Failed to export database backup."
    }
}
