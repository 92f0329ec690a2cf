/*
 * Writes the string as UTF-8 bytes, overwriting any existing content, and closes the stream.
 */
package com.fendedor.desktop.ui

import java.io.File

internal fun writeUtf8File(targetFile: File, content: String) {
                        targetFile.outputStream().use { out ->
                            out.write(content.toByteArray(Charsets.UTF_8))
                        }
}
