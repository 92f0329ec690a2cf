/*
 * Restores the database from a chosen file, then reloads state and writes the outcome to
 * statusMessage; the returned Boolean also lets the caller react.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.db.DesktopDatabase
import java.io.File

internal class RestoreDatabaseAction(
    private val sourceFile: File,
    private val state: DesktopAppState,
) {
    operator fun invoke(): Boolean {
        val success = DesktopDatabase.restoreDatabaseFrom(sourceFile)
        if (success) {
            // Reloads only after a successful restore, so state is rebuilt from the restored data.
            state.refreshAll()
            state.statusMessage = "Database restored successfully from ${sourceFile.name}!"
        } else {
            state.statusMessage = "Failed to restore database from selected file."
        }
        return success
    }
}
