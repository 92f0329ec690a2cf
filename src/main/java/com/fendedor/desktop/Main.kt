package com.fendedor.desktop

import androidx.compose.ui.window.application
import com.fendedor.desktop.data.db.DesktopDatabase
import javax.swing.UIManager

fun main() {
    // Use the system look and feel if possible
    try {
        // Any failure here, including a missing class, keeps Swing's default look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    } catch (e: Throwable) {
        // Keep the default look and feel
    }

    // Initialize the SQLite database before opening the window
    try {
        // Runs before the window opens so screens start with a ready database. A failure is only
        // logged, and the window still opens.
        DesktopDatabase.initializeDatabase()
        println("[Database] Initialized successfully at: ${DesktopDatabase.databasePath}")
    } catch (e: Exception) {
        System.err.println("[Database] Failed to initialize SQLite database: ${e.message}")
        e.printStackTrace()
    }

    // The window itself (size, icon, keys, menu bar, theme) is built by the application body.
    application {
        ComposableSingletonsMain.mainWindow(this)
    }
}
