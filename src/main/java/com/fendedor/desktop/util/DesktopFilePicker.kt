/*
 * Shows file dialogs for opening images, CSV files and database backups, and for saving CSV, XML,
 * ZIP, database and PNG files. Each picker first tries the AWT FileDialog, parented to the frame
 * from getActiveWindowFrame, and drops to a Swing JFileChooser only when that throws. Open pickers
 * return a file only if it exists as a regular file, and save pickers append their extension when
 * it is missing. A chosen logo is downscaled into an ARGB PNG under a per-user logos folder,
 * removeLogo deletes those files, and loadComposeBitmapSafely turns an image file into a Compose
 * ImageBitmap or null.
 */
package com.fendedor.desktop.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

object DesktopFilePicker {

    /**
     * Returns the active window if it is a frame, otherwise the first showing frame.
     */
    private fun getActiveWindowFrame(): Frame? {
        // The active window can be a Dialog or null rather than a Frame; the safe cast then yields
        // null and the first showing frame is used instead, or null if no frame is showing.
        val activeWindow = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        return activeWindow as? Frame ?: Frame.getFrames().firstOrNull { it.isShowing }
    }

    /**
     * Opens a native desktop file dialog filtered to show only image files (PNG, JPG, JPEG, WEBP, BMP, GIF).
     * Falls back to a Swing chooser if the native dialog fails.
     */
    fun chooseImageFile(title: String = "Select Store Logo Image"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            // The AWT FileDialog is modal, so setting it visible blocks until the user confirms or
            // cancels. Its directory and file are read only after that.
            val dialog = FileDialog(parentFrame, title, FileDialog.LOAD)
            // Names are lowercased before the suffix test, so "LOGO.PNG" matches just like
            // "logo.png".
            dialog.setFilenameFilter { _, name ->
                val lower = name.lowercase()
                lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || 
                lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif")
            }
            // Pre-fills the file name with the accepted extension patterns
            dialog.file = "*.png;*.jpg;*.jpeg;*.webp;*.bmp"
            dialog.isMultipleMode = false
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            // Cancelling leaves directory or file null, and both must be non-blank for a result.
            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                val selected = File(directory, fileName)
                // A typed name that names no real file gives null, for example the untouched
                // wildcard text "*.png;*.jpg;..." or a directory.
                if (selected.exists() && selected.isFile) {
                    selected
                } else null
            } else null
        } catch (t: Throwable) {
            // The failure is logged before falling back. The fallback catches its own errors and
            // returns null, so this method never throws.
            System.err.println("[DesktopFilePicker] Native FileDialog failed, falling back to Swing: ${t.message}")
            // The fallback has its own extension list.
            fallbackSwingOpenChooser(title, "Image Files (*.png, *.jpg, *.jpeg, *.webp, *.bmp)", "png", "jpg", "jpeg", "webp", "bmp")
        }
    }

    /**
     * Opens a native desktop file dialog filtered to show only CSV files.
     */
    fun chooseOpenCsvFile(title: String = "Select CSV File to Import"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            val dialog = FileDialog(parentFrame, title, FileDialog.LOAD)
            // The same lowercased suffix test as the image filter, here for ".csv" only.
            dialog.setFilenameFilter { _, name -> name.lowercase().endsWith(".csv") }
            dialog.file = "*.csv"
            dialog.isMultipleMode = false
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                val selected = File(directory, fileName)
                if (selected.exists() && selected.isFile) {
                    selected
                } else null
            } else null
        } catch (t: Throwable) {
            // Unlike the image picker, nothing is logged before falling back here.
            fallbackSwingOpenChooser(title, "CSV Files (*.csv)", "csv")
        }
    }

    /**
     * Opens a native save file dialog for a CSV file, ensuring the .csv extension.
     */
    fun chooseSaveCsvFile(defaultName: String, title: String = "Save File"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            val dialog = FileDialog(parentFrame, title, FileDialog.SAVE)
            // The dialog starts with the extension already present. "report" is shown as
            // "report.csv", and "Data.CSV" is kept as it is because the check is case-insensitive.
            dialog.file = if (defaultName.lowercase().endsWith(".csv")) defaultName else "$defaultName.csv"
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                var selected = File(directory, fileName)
                // The user can type a name without the extension, so it is enforced again on the
                // returned name: "sales" becomes "sales.csv". There is no existence check, because
                // a save target need not exist yet.
                if (!selected.name.lowercase().endsWith(".csv")) {
                    selected = File(directory, "${selected.name}.csv")
                }
                selected
            } else null
        } catch (t: Throwable) {
            fallbackSwingSaveChooser(defaultName, title, "csv")
        }
    }

    /**
     * Opens a native save file dialog filtered for saving XML Tally documents.
     */
    fun chooseSaveXmlFile(defaultName: String, title: String = "Save Tally XML File"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            val dialog = FileDialog(parentFrame, title, FileDialog.SAVE)
            // Same default-name rule as the CSV saver, with ".xml".
            dialog.file = if (defaultName.lowercase().endsWith(".xml")) defaultName else "$defaultName.xml"
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                var selected = File(directory, fileName)
                // "ledger" typed in the dialog is returned as "ledger.xml".
                if (!selected.name.lowercase().endsWith(".xml")) {
                    selected = File(directory, "${selected.name}.xml")
                }
                selected
            } else null
        } catch (t: Throwable) {
            fallbackSwingSaveChooser(defaultName, title, "xml")
        }
    }

    /**
     * Opens a native save file dialog filtered for saving ZIP archives.
     */
    fun chooseSaveZipFile(defaultName: String, title: String = "Save Export ZIP Archive"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            val dialog = FileDialog(parentFrame, title, FileDialog.SAVE)
            // Same default-name rule, with ".zip".
            dialog.file = if (defaultName.lowercase().endsWith(".zip")) defaultName else "$defaultName.zip"
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                var selected = File(directory, fileName)
                // "backup_march" typed in the dialog is returned as "backup_march.zip".
                if (!selected.name.lowercase().endsWith(".zip")) {
                    selected = File(directory, "${selected.name}.zip")
                }
                selected
            } else null
        } catch (t: Throwable) {
            fallbackSwingSaveChooser(defaultName, title, "zip")
        }
    }

    /**
     * Opens a native save file dialog for a database backup, ensuring the .db extension.
     */
    fun chooseSaveDbFile(defaultName: String, title: String = "Save Database Backup"): File? {
        return try {
            val dialog = FileDialog(getActiveWindowFrame(), title, FileDialog.SAVE)
            // Unlike the other savers, the default name is shown unchanged, and ".db" is added
            // only to the returned name.
            dialog.file = defaultName
            dialog.isVisible = true
            val directory = dialog.directory
            val fileName = dialog.file
            // Returns null on cancel. Otherwise "shop" becomes "shop.db", and "Shop.DB" is kept
            // because the test is lowercased.
            if (directory.isNullOrBlank() || fileName.isNullOrBlank()) null
            else if (fileName.lowercase().endsWith(".db")) File(directory, fileName) else File(directory, "$fileName.db")
        } catch (t: Throwable) {
            fallbackSwingSaveChooser(defaultName, title, "db")
        }
    }

    /**
     * Opens a native dialog to pick a database backup (.db) to restore from.
     */
    fun chooseOpenDbFile(title: String = "Select Database Backup to Restore"): File? {
        return try {
            val dialog = FileDialog(getActiveWindowFrame(), title, FileDialog.LOAD)
            dialog.setFilenameFilter { _, name -> name.lowercase().endsWith(".db") }
            dialog.file = "*.db"
            dialog.isVisible = true
            // The dialog's directory and file are read directly here rather than through local
            // variables.
            val selected = if (dialog.directory.isNullOrBlank() || dialog.file.isNullOrBlank()) null else File(dialog.directory, dialog.file)
            // isFile is false both for a missing path and for a directory, so either gives null.
            selected?.takeIf { it.isFile }
        } catch (t: Throwable) {
            fallbackSwingOpenChooser(title, "Database Backup (*.db)", "db")
        }
    }

    /**
     * Opens a native save file dialog filtered for saving PNG images.
     */
    fun chooseSavePngFile(defaultName: String, title: String = "Save Visiting Card as PNG"): File? {
        val parentFrame = getActiveWindowFrame()

        return try {
            val dialog = FileDialog(parentFrame, title, FileDialog.SAVE)
            // Same default-name rule, with ".png".
            dialog.file = if (defaultName.lowercase().endsWith(".png")) defaultName else "$defaultName.png"
            dialog.isVisible = true

            val directory = dialog.directory
            val fileName = dialog.file

            if (!directory.isNullOrBlank() && !fileName.isNullOrBlank()) {
                var selected = File(directory, fileName)
                // "card" typed in the dialog is returned as "card.png".
                if (!selected.name.lowercase().endsWith(".png")) {
                    selected = File(directory, "${selected.name}.png")
                }
                selected
            } else null
        } catch (t: Throwable) {
            fallbackSwingSaveChooser(defaultName, title, "png")
        }
    }

    /**
     * Swing JFileChooser fallback used when the native dialog fails.
     */
    private fun fallbackSwingOpenChooser(title: String, filterDescription: String, vararg extensions: String): File? {
        return try {
            // This sets the look and feel for the whole Swing process, not just this chooser, and
            // the setting stays after the method returns.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            val chooser = JFileChooser().apply {
                dialogTitle = title
                // JFileChooser keeps its accept-all filter as well, and the returned file's
                // extension is not checked here.
                fileFilter = FileNameExtensionFilter(filterDescription, *extensions)
            }
            // The parent is null when no frame is found, and JFileChooser then centres on the
            // screen.
            val result = chooser.showOpenDialog(getActiveWindowFrame())
            // Cancel, close and error results all give null.
            if (result == JFileChooser.APPROVE_OPTION) {
                chooser.selectedFile
            } else null
        } catch (e: Throwable) {
            // Any failure, including a look-and-feel error, gives null, so callers cannot tell it
            // apart from a cancel.
            null
        }
    }

    /**
     * Swing save fallback that appends the extension only after the user confirms.
     */
    private fun fallbackSwingSaveChooser(defaultName: String, title: String, extension: String): File? {
        return try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            val chooser = JFileChooser().apply {
                dialogTitle = title
                // A bare default name is a relative File, so the chooser resolves it against its
                // current directory. No extension is added before the chooser is shown.
                selectedFile = File(defaultName)
            }
            val result = chooser.showSaveDialog(getActiveWindowFrame())
            if (result == JFileChooser.APPROVE_OPTION) {
                var selected = chooser.selectedFile
                // "export" chosen in /tmp becomes /tmp/export.csv for extension "csv". The parent
                // directory is kept by rebuilding from parentFile.
                if (!selected.name.lowercase().endsWith(".$extension")) {
                    selected = File(selected.parentFile, "${selected.name}.$extension")
                }
                selected
            } else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Scales the chosen image to at most 512px per side, stores it as an ARGB PNG in the
     * application's logo folder (plus a generic copy) and returns the per-shop file.
     */
    fun processAndStoreLogo(sourceFile: File, shopId: Int = 1): File {
        // A missing or zero-length source fails fast with a clear message, before any folder is
        // created or any decoding is tried.
        if (!sourceFile.exists() || sourceFile.length() == 0L) {
            throw IOException("Selected image file is empty or does not exist.")
        }

        // APPDATA is used when set. Otherwise the folder goes under the user's home directory.
        val appDataPath = System.getenv("APPDATA") ?: System.getProperty("user.home")
        val logoDir = File(appDataPath, "ShopDesk/logos")
        if (!logoDir.exists()) {
            // The result of mkdirs is not checked, so a folder that cannot be created only shows
            // up later when the PNG is written.
            logoDir.mkdirs()
        }

        // Decode the image with ImageIO
        val rawImage: BufferedImage = try {
            // ImageIO.read returns null when no installed reader recognises the format, and the
            // elvis branch turns that into an IOException. Read errors are rewrapped as
            // IOException too.
            ImageIO.read(sourceFile)
        } catch (e: Exception) {
            throw IOException("Failed to decode image file: ${e.message}")
        } ?: throw IOException("Selected file could not be recognized as a valid image (PNG, JPG, BMP).")

        // Cap the longest side at 512px, keeping the aspect ratio
        val maxDimension = 512
        val srcW = rawImage.width
        val srcH = rawImage.height

        val targetW: Int
        val targetH: Int

        // Images that already fit within 512 on both sides keep their size and are never upscaled.
        if (srcW <= maxDimension && srcH <= maxDimension) {
            targetW = srcW
            targetH = srcH
        } else {
            // 2000x1000 gives aspect 2.0 and a 512x256 target. 600x1200 gives aspect 0.5 and a
            // 256x512 target.
            val aspect = srcW.toDouble() / srcH.toDouble()
            if (aspect >= 1.0) {
                // Landscape or square
                targetW = maxDimension
                // coerceAtLeast stops a zero size for extreme ratios. For 5000x2, 512/2500
                // truncates to 0 and becomes 1.
                targetH = (maxDimension / aspect).toInt().coerceAtLeast(1)
            } else {
                // Portrait
                targetW = (maxDimension * aspect).toInt().coerceAtLeast(1)
                targetH = maxDimension
            }
        }

        // Scale down and force TYPE_INT_ARGB normalization
        val normalized = BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB)
        // Drawing with a target width and height scales in one pass. The ARGB canvas keeps
        // transparency from PNG or GIF sources in the saved PNG.
        val g2d = normalized.createGraphics()
        try {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.drawImage(rawImage, 0, 0, targetW, targetH, null)
        } finally {
            // dispose runs in finally, so the Graphics2D is released even if drawImage throws.
            g2d.dispose()
        }

        // Save normalized logo to the application logo folder
        val destFile = File(logoDir, "store_logo_$shopId.png")
        
        // Also write a generic store_logo.png
        val genericFile = File(logoDir, "store_logo.png")

        // ImageIO.write returns false when no PNG writer is found. A missing or empty file after
        // writing is also treated as failure.
        val isWritten = ImageIO.write(normalized, "png", destFile)
        if (!isWritten || !destFile.exists() || destFile.length() == 0L) {
            throw IOException("Failed to save optimized logo PNG image.")
        }

        // Refresh the modification time
        val now = System.currentTimeMillis()
        // The return value of setLastModified is ignored. Both files get the same timestamp now.
        destFile.setLastModified(now)

        // Store duplicate copy
        try {
            // The generic file is overwritten by whichever shop saved a logo last. Failures here
            // are ignored, so the per-shop file is still returned.
            ImageIO.write(normalized, "png", genericFile)
            genericFile.setLastModified(now)
        } catch (e: Throwable) {
            // Silently ignore duplication failure
        }

        return destFile
    }

    /**
     * Permanently purge stored logos from disk.
     */
    fun removeLogo(shopId: Int = 1, currentPath: String = "") {
        try {
            // currentPath can point at the same file as logoFile below; the later exists check
            // then just skips it.
            if (currentPath.isNotBlank()) {
                val storedFile = File(currentPath)
                if (storedFile.exists()) {
                    storedFile.delete()
                }
            }

            // The folder is resolved the same way as in processAndStoreLogo, so the same files are
            // found.
            val appDataPath = System.getenv("APPDATA") ?: System.getProperty("user.home")
            val logoDir = File(appDataPath, "ShopDesk/logos")
            
            val logoFile = File(logoDir, "store_logo_$shopId.png")
            if (logoFile.exists()) logoFile.delete()

            val genericFile = File(logoDir, "store_logo.png")
            // The generic copy is deleted whatever shopId is passed, even if another shop's logo
            // was the last one written there.
            if (genericFile.exists()) genericFile.delete()
        } catch (e: Throwable) {
            // Ignore removal failures
        }
    }

    /**
     * Loads an image file and converts it to a Compose ImageBitmap, returning null on any failure.
     */
    fun loadComposeBitmapSafely(file: File?): ImageBitmap? {
        // A null, missing or empty file returns null before any decoding is tried.
        if (file == null || !file.exists() || file.length() == 0L) return null
        return try {
            // An unrecognised format makes ImageIO.read return null, and that null is returned
            // directly.
            val buffered = ImageIO.read(file) ?: return null
            
            // Convert image types other than INT_ARGB / INT_RGB to ARGB
            val argbImage = if (buffered.type == BufferedImage.TYPE_INT_ARGB || buffered.type == BufferedImage.TYPE_INT_RGB) {
                buffered
            } else {
                val converted = BufferedImage(buffered.width, buffered.height, BufferedImage.TYPE_INT_ARGB)
                val g2d = converted.createGraphics()
                try {
                    g2d.drawImage(buffered, 0, 0, null)
                } finally {
                    // The Graphics2D is disposed in finally so it is released even if the draw
                    // throws.
                    g2d.dispose()
                }
                converted
            }

            argbImage.toComposeImageBitmap()
        } catch (t: Throwable) {
            // Decode and conversion errors are logged and turned into null, so callers only need
            // to handle a missing bitmap.
            System.err.println("[DesktopFilePicker] Safe ImageBitmap conversion failed: ${t.message}")
            null
        }
    }

}
