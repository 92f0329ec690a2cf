/*
 * Turns a text payload into a square black-and-white QR code image, offered as a Compose
 * ImageBitmap, an AWT BufferedImage or a PNG data URI. Each image builder encodes with ZXing using
 * UTF-8 and paints one pixel per matrix cell. The data-URI variant reuses the AWT builder and then
 * serialises its result. Blank content, or any failure while encoding or writing, yields null
 * rather than an exception.
 */
package com.fendedor.desktop.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

object DesktopQrGenerator {
    // Without it the writer encodes Latin-1, and any other character becomes a question mark.
    private val utf8 = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")

    /**
     * Generates a QR code as a Compose-compatible [ImageBitmap].
     */
    fun generateQrBitmap(content: String, size: Int = 260): ImageBitmap? {
        // Blank text is rejected up front, so callers get null instead of a code holding only
        // whitespace.
        if (content.isBlank()) return null
        return try {
            val writer = QRCodeWriter()
            // The size is passed as both width and height, so the matrix matches the pixel grid
            // and needs no scaling. Content too long for a QR code makes encode throw, and the
            // catch turns that into null.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, utf8)
            val bufferedImage = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            // A true cell is painted black and a false one white; at the default size of 260 this
            // sets 67,600 pixels one at a time.
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bufferedImage.setRGB(
                        x, y,
                        if (bitMatrix[x, y]) Color.BLACK.rgb else Color.WHITE.rgb
                    )
                }
            }
            bufferedImage.toComposeImageBitmap()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Generates a QR code as a java.awt.image.BufferedImage.
     */
    fun generateQrAwtImage(content: String, size: Int = 300): BufferedImage? {
        if (content.isBlank()) return null
        return try {
            val writer = QRCodeWriter()
            // Same encoding and painting as the Compose variant, but the default size is 300 and
            // the AWT image is returned without conversion.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, utf8)
            val bufferedImage = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bufferedImage.setRGB(
                        x, y,
                        if (bitMatrix[x, y]) Color.BLACK.rgb else Color.WHITE.rgb
                    )
                }
            }
            bufferedImage
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Generates a QR code as a Base64-encoded PNG data URI.
     */
    fun generateQrBase64(content: String, size: Int = 180): String? {
        // Blank content or an encoding failure returns null here, before any PNG work starts.
        val img = generateQrAwtImage(content, size) ?: return null
        return try {
            val baos = ByteArrayOutputStream()
            ImageIO.write(img, "png", baos)
            val bytes = baos.toByteArray()
            // The PNG bytes are Base64 encoded and prefixed with the PNG media type, so the string
            // can go straight into an HTML image source.
            val base64 = Base64.getEncoder().encodeToString(bytes)
            "data:image/png;base64,$base64"
        } catch (e: Exception) {
            null
        }
    }
}
