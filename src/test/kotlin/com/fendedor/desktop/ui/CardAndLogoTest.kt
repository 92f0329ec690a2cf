/*
 * Exercises image output without opening a window. A stored shop logo is scaled down to a PNG
 * named by shop id. Both visiting card sides render at 1050 x 600 and write as PNG. A QR code
 * carrying text beyond Latin-1 is decoded with ZXing and must give back the same string. Files are
 * written under the user's home directory.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.util.DesktopQrGenerator
import com.fendedor.desktop.util.DesktopVisitingCardGenerator
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The visiting card's PNG sides and the stored store logo, without a window. */
class CardAndLogoTest {
    /**
     * Ensures the home directory exists before files are written into it; mkdirs does nothing if
     * it is already there.
     */
    private val home = File(System.getProperty("user.home")).apply { mkdirs() }

    @Test
    fun logoIsStoredAsAPngOfAtMost512PerSideForItsShop() = runBlocking {
        val source = File(home, "wide_logo.png")
        // A blank 1024 x 512 source, twice as wide as it is tall.
        ImageIO.write(BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB), "png", source)
        // The profile is passed as Compose state with shop id 7, which the stored file name
        // carries.
        val stored = saveLogoFile(source, mutableStateOf(BusinessProfile(id = 7)))
        assertEquals("store_logo_7.png", stored.name)
        val img = ImageIO.read(stored)
        // The longer side is capped at 512 and the ratio kept: 1024 x 512 becomes 512 x 256.
        assertEquals(listOf(512, 256), listOf(img.width, img.height))
    }

    @Test
    fun cardSidesSaveAsPngs() {
        val profile = BusinessProfile(name = "Ram Stores", phone = "9876500000", upiId = "ram@upi")
        listOf(DesktopVisitingCardGenerator.renderFrontImage(profile, "Ram"), DesktopVisitingCardGenerator.renderBackImage(profile)).forEach {
            val png = File.createTempFile("card", ".png", home)
            // ImageIO.write returns false when no PNG writer accepts the image, so a true result
            // means a file was produced.
            assertTrue(ImageIO.write(it, "PNG", png))
            assertEquals(listOf(1050, 600), ImageIO.read(png).let { r -> listOf(r.width, r.height) })
        }
    }

    @Test
    fun cardQrReadsBackANameBeyondLatin1() {
        // The payee name is in Devanagari and percent-encoding is only on its space, so the QR
        // payload must carry characters outside Latin-1.
        val text = "upi://pay?pa=ram@upi&pn=राम%20स्टोर्स&cu=INR"
        val img = DesktopQrGenerator.generateQrAwtImage(text, 280)!!
        // Reads the full 280 x 280 square as packed ARGB ints with a row stride of 280.
        val pixels = img.getRGB(0, 0, 280, 280, null, 0, 280)
        // HybridBinarizer thresholds the pixels before QRCodeReader decodes them. The text must
        // match exactly, character for character.
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(280, 280, pixels)))).text)
    }
}
