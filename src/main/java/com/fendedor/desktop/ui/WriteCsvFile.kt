package com.fendedor.desktop.ui

import java.io.File

/**
 * Overwrites the target with the content as UTF-8 bytes; the stream is closed even on failure.
 */
internal fun writeCsvFile(targetFile: File, csvContent: String) {
                        targetFile.outputStream().use { out ->
                            out.write(csvContent.toByteArray(Charsets.UTF_8))
                        }
}
