/*
 * Builds both sides of a visiting card as 1050x600 ARGB images from a BusinessProfile, then either
 * saves one side as a PNG or sends both sides to a printer. Each render method creates and
 * disposes its own Graphics2D, paints the same dark rounded background and gold border, then
 * stacks text rows with a running y coordinate that moves down only for non-blank fields.
 * exportVisitingCardPng asks DesktopFilePicker for a target before rendering only the chosen side.
 * printVisitingCard renders both sides first, and its Printable serves page 0 as the front and
 * page 1 as the back. No state is kept between calls.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.BusinessProfile
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.File
import javax.imageio.ImageIO

object DesktopVisitingCardGenerator {

    /**
     * Together with CARD_HEIGHT this gives a 1.75:1 ratio (1050/600), the same ratio as the
     * 280x160 point print size used in printVisitingCard.
     */
    private const val CARD_WIDTH = 1050
    private const val CARD_HEIGHT = 600

    /**
     * The caller owns the returned image. A non-blank proprietorName takes precedence over
     * profile.shopkeeperName in the proprietor line.
     */
    fun renderFrontImage(profile: BusinessProfile, proprietorName: String): BufferedImage {
        val img = BufferedImage(CARD_WIDTH, CARD_HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val g2d = img.createGraphics()
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        // Draw premium dark background
        val bgGrad = GradientPaint(0f, 0f, Color(15, 23, 42), CARD_WIDTH.toFloat(), CARD_HEIGHT.toFloat(), Color(30, 41, 59))
        g2d.paint = bgGrad
        // A fresh ARGB image is fully transparent, so the four corners outside the 32-pixel
        // rounded arc stay transparent in the exported PNG.
        g2d.fill(RoundRectangle2D.Float(0f, 0f, CARD_WIDTH.toFloat(), CARD_HEIGHT.toFloat(), 32f, 32f))

        // Draw golden accent border
        g2d.color = Color(234, 179, 8)
        g2d.stroke = BasicStroke(3f)
        // The rectangle is inset by 1.5, half the 3-pixel stroke width, so the whole border line
        // falls inside the image.
        g2d.draw(RoundRectangle2D.Float(1.5f, 1.5f, CARD_WIDTH.toFloat() - 3f, CARD_HEIGHT.toFloat() - 3f, 32f, 32f))

        // Draw sleek, right-aligned watermark logo on the right side
        try {
            // The watermark comes from the profile logo file if it loads, otherwise from the
            // bundled app_logo.png resource. ImageIO.read returns null for an unreadable format,
            // which also leads to the fallback. Any exception skips the watermark, and the card is
            // still drawn.
            var watermarkImg: BufferedImage? = null
            if (profile.logoUri.isNotBlank()) {
                val logoFile = File(profile.logoUri)
                if (logoFile.exists()) {
                    watermarkImg = ImageIO.read(logoFile)
                }
            }
            if (watermarkImg == null) {
                val resStream = DesktopVisitingCardGenerator::class.java.classLoader.getResourceAsStream("icons/app_logo.png")
                if (resStream != null) {
                    // use closes the resource stream even when decoding throws.
                    watermarkImg = resStream.use { ImageIO.read(it) }
                }
            }

            if (watermarkImg != null) {
                val wmWidth = 460
                val wmHeight = 460
                // Anchor on right side, slightly pushed off edges
                val wmX = CARD_WIDTH - wmWidth + 30
                val wmY = (CARD_HEIGHT - wmHeight) / 2

                // Pre-render transparent masked watermark
                val wmBuffer = BufferedImage(wmWidth, wmHeight, BufferedImage.TYPE_INT_ARGB)
                val wmg = wmBuffer.createGraphics()
                wmg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                // Draw based on alpha composite fading (to Right side)
                wmg.drawImage(watermarkImg, 0, 0, wmWidth, wmHeight, null)
                // DST_IN keeps the drawn logo but scales its alpha by the alpha of the paint that
                // follows. That paint goes from alpha 0 at the left to 65 at the right, so the
                // watermark fades in from invisible to about 25% opacity (65/255).
                wmg.composite = AlphaComposite.getInstance(AlphaComposite.DST_IN)
                val fadeGrad = GradientPaint(0f, 0f, Color(0, 0, 0, 0), wmWidth.toFloat(), 0f, Color(0, 0, 0, 65))
                wmg.paint = fadeGrad
                wmg.fillRect(0, 0, wmWidth, wmHeight)
                wmg.dispose()

                // Draw composite faded watermark on visiting card right side
                g2d.drawImage(wmBuffer, wmX, wmY, null)
            }
        } catch (e: Exception) {
            // Silently continue
        }

        // Draw square company logo in top right corner
        if (profile.logoUri.isNotBlank()) {
            // The logo file is decoded a second time here. It is stretched to a 100x100 square at
            // x = 1050 - 100 - 50 = 900, y = 45, whatever its aspect ratio, and is drawn after the
            // watermark so it sits on top.
            val logoFile = File(profile.logoUri)
            if (logoFile.exists()) {
                try {
                    val rawLogo = ImageIO.read(logoFile)
                    if (rawLogo != null) {
                        val logoSize = 100
                        g2d.drawImage(rawLogo, CARD_WIDTH - logoSize - 50, 45, logoSize, logoSize, null)
                    }
                } catch (e: Exception) {}
            }
        }

        // Company Header Labels
        g2d.color = Color(254, 240, 138)
        g2d.font = Font("Segoe UI", Font.BOLD, 18)
        g2d.drawString("DIGITAL BUSINESS CARD", 60, 65)

        // Company Name
        g2d.color = Color.WHITE
        g2d.font = Font("Segoe UI", Font.BOLD, 42)
        val shopName = profile.name.ifBlank { "Fendedor Store" }
        g2d.drawString(shopName, 60, 130)

        // Proprietor designation
        g2d.font = Font("Segoe UI", Font.ITALIC, 22)
        g2d.color = Color(254, 240, 138)
        // The fallback order is the explicit proprietorName, then profile.shopkeeperName, then a
        // generic label.
        val pName = if (proprietorName.isNotBlank()) "Proprietor: $proprietorName" else if (profile.shopkeeperName.isNotBlank()) "Proprietor: ${profile.shopkeeperName}" else "Verified Business Merchant"
        g2d.drawString(pName, 60, 175)

        // Decorative Accent Separator
        val lineGrad = GradientPaint(60f, 205f, Color(234, 179, 8), 350f, 205f, Color(254, 240, 138))
        // The gradient ends at x 350 but the line runs to 420. Past that end point this non-cyclic
        // GradientPaint keeps its last colour, so the final 70 pixels are solid pale yellow.
        g2d.paint = lineGrad
        g2d.stroke = BasicStroke(4f)
        g2d.drawLine(60, 205, 420, 205)

        // Draw contact information section with safe fallback fonts for emojis (to avoid squares)
        // We use common emoji-supported system fonts. If not found on system, it falls back to Dialog safely.
        val candidates = listOf("Segoe UI Emoji", "Segoe UI Symbol", "Apple Color Emoji", "Noto Color Emoji", "Dialog")
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val availableFamilies = ge.availableFontFamilyNames.toSet()
        // Only the icon glyphs use this font. The first installed family in the list wins, and
        // "Dialog" is the fallback when none is found.
        val chosen = candidates.firstOrNull { availableFamilies.contains(it) } ?: "Dialog"
        val emojiFont = Font(chosen, Font.PLAIN, 24)
        val textFont = Font("Segoe UI", Font.PLAIN, 24)
        val gstinFont = Font("Segoe UI", Font.BOLD, 22)

        // Rows start at baseline 270 and step by 48, so four filled fields land at 270, 318, 366
        // and 414, above the footer at 565.
        var yPos = 270
        
        // This local function captures and advances yPos. The order of the calls below sets the
        // vertical order, and a skipped field leaves no gap.
        fun drawContactItem(g: Graphics2D, icon: String, text: String, isGstin: Boolean = false) {
            g.font = emojiFont
            g.color = Color(254, 240, 138)
            g.drawString(icon, 60, yPos)
            
            g.font = if (isGstin) gstinFont else textFont
            g.color = if (isGstin) Color(254, 240, 138) else Color.WHITE
            g.drawString(text, 100, yPos)
            yPos += 48
        }

        if (profile.phone.isNotBlank()) {
            drawContactItem(g2d, "📞", "Contact: ${profile.phone}")
        }

        if (profile.email.isNotBlank()) {
            drawContactItem(g2d, "✉️", "Email: ${profile.email}")
        }

        if (profile.address.isNotBlank()) {
            // Addresses longer than 52 characters are cut to 49 characters plus "...", which gives
            // exactly 52.
            val addr = if (profile.address.length > 52) profile.address.take(49) + "..." else profile.address
            drawContactItem(g2d, "📍", "Address: $addr")
        }

        if (profile.gstin.isNotBlank()) {
            drawContactItem(g2d, "🏛️", "GSTIN: ${profile.gstin}", true)
        }

        // Bottom credit badge
        g2d.font = Font("Segoe UI", Font.BOLD, 16)
        g2d.color = Color(100, 116, 139)
        g2d.drawString("Powered by Fendedor • Instant Khata & Billing POS", 60, 565)

        // Disposing releases only the graphics context. The image keeps its pixels and is
        // returned.
        g2d.dispose()
        return img
    }

    /**
     * The back side needs no proprietor name. It repeats the front's background and border steps.
     */
    fun renderBackImage(profile: BusinessProfile): BufferedImage {
        val img = BufferedImage(CARD_WIDTH, CARD_HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val g2d = img.createGraphics()
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        // Draw premium dark background
        val bgGrad = GradientPaint(0f, 0f, Color(15, 23, 42), CARD_WIDTH.toFloat(), CARD_HEIGHT.toFloat(), Color(30, 41, 59))
        g2d.paint = bgGrad
        g2d.fill(RoundRectangle2D.Float(0f, 0f, CARD_WIDTH.toFloat(), CARD_HEIGHT.toFloat(), 32f, 32f))

        // Draw golden accent border
        g2d.color = Color(234, 179, 8)
        g2d.stroke = BasicStroke(3f)
        g2d.draw(RoundRectangle2D.Float(1.5f, 1.5f, CARD_WIDTH.toFloat() - 3f, CARD_HEIGHT.toFloat() - 3f, 32f, 32f))

        // Draw UPI Payment QR Header
        g2d.color = Color(254, 240, 138)
        g2d.font = Font("Segoe UI", Font.BOLD, 26)
        g2d.drawString("BANK & INSTANT UPI PAYMENT", 60, 70)

        // Only spaces in the shop name are escaped, as %20. The UPI id is inserted as it stands.
        // Without a UPI id, a fixed URL is encoded instead.
        val upiString = if (profile.upiId.isNotBlank()) {
            "upi://pay?pa=${profile.upiId}&pn=${profile.name.replace(" ", "%20")}&cu=INR"
        } else {
            "https://merchant.example"
        }
        
        // Generate QR code
        val qrImage = DesktopQrGenerator.generateQrAwtImage(upiString, 280)
        // If no QR image comes back, the white panel and the scan label are skipped, but the bank
        // details still start at x 400.
        if (qrImage != null) {
            // Draw QR container with white background
            g2d.color = Color.WHITE
            // The 300x300 white panel at (60,110) holds the 280x280 QR at (70,120), leaving a
            // 10-pixel quiet margin on every side.
            g2d.fill(RoundRectangle2D.Float(60f, 110f, 300f, 300f, 16f, 16f))
            g2d.drawImage(qrImage, 70, 120, 280, 280, null)
            
            // Draw scan label under QR
            g2d.color = Color(148, 163, 184)
            g2d.font = Font("Segoe UI", Font.BOLD, 16)
            g2d.drawString("SCAN TO PAY VIA ANY UPI APP", 80, 435)
        }

        // Draw Bank details on the right
        val startX = 400
        // The heading sits at 140. Each filled bank field then advances the baseline by 45 after
        // an initial 50-pixel gap.
        var yPos = 140

        g2d.color = Color.WHITE
        g2d.font = Font("Segoe UI", Font.BOLD, 28)
        g2d.drawString("Bank Account Details", startX, yPos)
        yPos += 50

        g2d.font = Font("Segoe UI", Font.PLAIN, 22)
        g2d.color = Color(226, 232, 240)
        
        if (profile.upiId.isNotBlank()) {
            g2d.drawString("UPI ID: ${profile.upiId}", startX, yPos)
            yPos += 45
        }

        if (profile.bankHolderName.isNotBlank()) {
            g2d.drawString("A/C Holder: ${profile.bankHolderName}", startX, yPos)
            yPos += 45
        }

        if (profile.bankAccountNumber.isNotBlank()) {
            g2d.drawString("A/C Number: ${profile.bankAccountNumber}", startX, yPos)
            yPos += 45
        }

        if (profile.bankIfsc.isNotBlank()) {
            g2d.drawString("IFSC Code: ${profile.bankIfsc}", startX, yPos)
            yPos += 45
        }

        // Custom invoice terms or message
        if (profile.invoiceTerms.isNotBlank()) {
            g2d.font = Font("Segoe UI", Font.ITALIC, 18)
            g2d.color = Color(148, 163, 184)
            // Terms longer than 45 characters become 42 characters plus "...", which is 45 in
            // total. They are drawn 10 pixels below the current row, in quotes.
            val terms = if (profile.invoiceTerms.length > 45) profile.invoiceTerms.take(42) + "..." else profile.invoiceTerms
            g2d.drawString("\"$terms\"", startX, yPos + 10)
        }

        // Bottom Footer badge
        g2d.font = Font("Segoe UI", Font.PLAIN, 15)
        g2d.color = Color(100, 116, 139)
        g2d.drawString("Verified Fendedor Merchant QR • Accepts GPay, PhonePe, Paytm, BHIM", 60, 565)

        g2d.dispose()
        return img
    }

    /**
     * Returns null when the save dialog is cancelled, and in that case nothing is rendered. Spaces
     * in the profile name become underscores in the suggested file name. IOException from
     * ImageIO.write propagates to the caller.
     */
    fun exportVisitingCardPng(profile: BusinessProfile, proprietorName: String, isFront: Boolean): File? {
        val suggestedName = if (isFront) {
            "VisitingCard_${profile.name.replace(" ", "_")}_Front.png"
        } else {
            "VisitingCard_${profile.name.replace(" ", "_")}_Back.png"
        }

        val file = DesktopFilePicker.chooseSavePngFile(
            suggestedName,
            "Save Visiting Card as PNG"
        ) ?: return null

        val img = if (isFront) renderFrontImage(profile, proprietorName) else renderBackImage(profile)
        ImageIO.write(img, "PNG", file)
        return file
    }

    fun printVisitingCard(profile: BusinessProfile, proprietorName: String) {
        val frontImg = renderFrontImage(profile, proprietorName)
        val backImg = renderBackImage(profile)

        val job = PrinterJob.getPrinterJob()
        job.jobName = "Visiting Card - ${profile.name}"

        // The print system calls this with increasing page indexes and may repeat an index.
        // Indexes above 1 return NO_SUCH_PAGE, which limits the job to two pages. The lambda reads
        // only the pre-rendered images.
        job.setPrintable { g, pageFormat, pageIndex ->
            if (pageIndex > 1) return@setPrintable Printable.NO_SUCH_PAGE
            val g2d = g as Graphics2D
            // After the translate, (0,0) is the top-left corner of the printable area, so the
            // centring below is measured within that area.
            g2d.translate(pageFormat.imageableX, pageFormat.imageableY)

            val targetImg = if (pageIndex == 0) frontImg else backImg

            // Scale card to fit printing page sleek center-aligned
            val pageWidth = pageFormat.imageableWidth
            val pageHeight = pageFormat.imageableHeight
            
            // Standard print scale size (280x160) points
            val printWidth = 280.0
            // At 72 points per inch, 280x160 points is about 3.9 by 2.2 inches. The source image
            // is scaled down to that size.
            val printHeight = 160.0

            val posX = (pageWidth - printWidth) / 2.0
            val posY = (pageHeight - printHeight) / 2.0

            g2d.drawImage(targetImg, posX.toInt(), posY.toInt(), printWidth.toInt(), printHeight.toInt(), null)
            Printable.PAGE_EXISTS
        }

        // printDialog returns false when the user cancels, and then no pages are printed. Print
        // failures are only written to standard error and do not reach the caller.
        if (job.printDialog()) {
            try {
                job.print()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
