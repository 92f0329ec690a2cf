/*
 * Builds a printable HTML invoice from an invoice, its line items, the business profile and an
 * optional customer, then opens it in the desktop browser, where the page calls the print dialog
 * on load. printOrPreviewInvoice calls generateInvoiceHtml, writes the string to a file under the
 * temp folder, and tries three ways to open it: Desktop BROWSE, then Desktop OPEN, then a cmd.exe
 * start command. generateInvoiceHtml derives layout flags from the profile's page size and
 * template name. It builds item rows, an HSN tax table, totals and optional blocks as separate
 * strings, then splices them into one page template. The helpers embed the logo as a data URI,
 * escape user text for HTML and spell the grand total in rupees and paise. The object keeps no
 * state between calls.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import java.awt.Desktop
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * Holds no fields, so both public functions can be called in any order without setup.
 * generateInvoiceHtml only returns the page string and does not touch the disk.
 */
object DesktopInvoicePrinter {

    /**
     * Writes the invoice as an HTML file and opens it in the browser; the page opens the print dialog on load.
     */
    fun printOrPreviewInvoice(
        invoice: Invoice,
        items: List<InvoiceItem>,
        profile: BusinessProfile,
        customer: Customer? = null
    ) {
        // A failure to write or open the file is thrown on to the caller, which shows it.
        try {
            // The whole page is built before anything is written, so a failure during generation
            // leaves no partial file behind.
            val html = generateInvoiceHtml(invoice, items, profile, customer)
            
            // Create temporary HTML file
            val tempDir = File(System.getProperty("java.io.tmpdir"), "Fendedor/invoices")
            // mkdirs also creates the parent Fendedor folder. Its result is not checked, so a
            // failure surfaces when writeText throws, which the outer catch handles.
            if (!tempDir.exists()) tempDir.mkdirs()
            // Every character other than ASCII letters, digits, underscore and hyphen becomes an
            // underscore, so a bill number "INV/24 01" gives Invoice_INV_24_01.html. Two bill
            // numbers that differ only in such characters map to the same file, and the later
            // write replaces the earlier page.
            val invoiceFile = File(tempDir, "Invoice_${invoice.billNumber.replace("[^a-zA-Z0-9_-]".toRegex(), "_")}.html")
            // writeText defaults to UTF-8, which matches the meta charset in the page head, so the
            // rupee sign and any non-ASCII names render correctly.
            invoiceFile.writeText(html)
            
            // Open native desktop browser
            var success = false
            // Support is checked first because getDesktop throws on headless or unsupported
            // platforms; when it is unsupported, success stays false and control drops straight to
            // the cmd.exe fallback.
            if (Desktop.isDesktopSupported()) {
                val desktop = Desktop.getDesktop()
                // BROWSE hands the file URI to the default browser. Any exception it throws is
                // swallowed here so that the next way of opening the file can be tried.
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(invoiceFile.toURI())
                        success = true
                    } catch (e: Exception) {
                        success = false
                    }
                }
                // OPEN is tried only when BROWSE was unavailable or threw. It opens the file with
                // whatever application the system associates with .html files.
                if (!success && desktop.isSupported(Desktop.Action.OPEN)) {
                    try {
                        desktop.open(invoiceFile)
                        success = true
                    } catch (e: Exception) {
                        success = false
                    }
                }
            }
            
            // This is the last resort when neither Desktop action worked. The empty argument fills
            // the window-title slot of the Windows start command, so the file path is not taken as
            // the title. start() returning only means cmd.exe launched; it does not confirm that a
            // browser opened.
            if (!success) {
                try {
                    ProcessBuilder("cmd.exe", "/c", "start", "", invoiceFile.absolutePath).start()
                } catch (e: Exception) {
                    // Only a failure to launch cmd.exe reaches this line. The message carries the
                    // absolute path so the caller can tell the user where the page was written.
                    throw IllegalStateException("No browser could open ${invoiceFile.absolutePath}", e)
                }
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Turns a logo file path into a data URI, so the img tag needs no separate file next to the
     * HTML. It returns null for a blank path, a missing file or any read failure, and the caller
     * then leaves the logo out of the header.
     */
    private fun getLogoBase64(logoUri: String): String? {
        if (logoUri.isBlank()) return null
        // The profile value is used as a plain filesystem path; it is not parsed as a URI.
        val f = File(logoUri)
        if (!f.exists()) return null
        return try {
            val bytes = Files.readAllBytes(f.toPath())
            val base64 = Base64.getEncoder().encodeToString(bytes)
            val extension = f.extension.lowercase().ifBlank { "png" }
            // Only jpg and jpeg map to image/jpeg. Every other extension, and a file with no
            // extension, is labelled image/png.
            val mimeType = when (extension) {
                "jpg", "jpeg" -> "image/jpeg"
                else -> "image/png"
            }
            "data:$mimeType;base64,$base64"
        } catch (e: Exception) {
            // A read failure, such as a permission error, yields null so the invoice still renders
            // without a logo.
            null
        }
    }

    /**
     * Replaces the five characters that have meaning in HTML text and quoted attributes, so
     * user-entered names, addresses and terms appear literally. For example, "A & B <Ltd>" becomes
     * "A &amp; B &lt;Ltd&gt;". The builder is pre-sized to the input length, which is the smallest
     * the output can be.
     */
    private fun escapeHtml(text: String): String = buildString(text.length) {
        for (c in text) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

    /**
     * Words a group from 0 to 999: the hundreds digit first, then either a direct word for 1 to 19
     * or a tens word plus a units digit. For example, 345 gives h = 3 and r = 45, which produces
     * "Three Hundred Forty Five". For 200, r is 0 and trim drops the trailing space to give "Two
     * Hundred". An input of 0 gives an empty string, so callers test each group for > 0 before
     * calling.
     */
    private fun convertBelowThousand(units: Array<String>, tens: Array<String>, n: Long): String {
        var str = ""
        val h = n / 100
        val r = n % 100
        if (h > 0) str += "${units[h.toInt()]} Hundred "
        if (r > 0) {
            // Values below 20 have their own word in units, which covers the teens that do not
            // follow the tens-plus-units pattern.
            if (r < 20) str += units[r.toInt()]
            else {
                // tens is indexed by the tens digit. Its entries 0 and 1 are never reached here,
                // because r is at least 20 in this branch.
                str += tens[(r / 10).toInt()]
                if (r % 10 > 0) str += " ${units[(r % 10).toInt()]}"
            }
        }
        return str.trim()
    }

    /**
     * Spells the amount using Indian digit grouping. For example, 1,23,45,678 splits into 1 crore,
     * 23 lakh, 45 thousand and 678, and reads "One Crore Twenty Three Lakh Forty Five Thousand Six
     * Hundred Seventy Eight Rupees Only".
     */
    private fun convertNumberToWords(amount: Double): String {
        // The amount is rounded to whole paise first, then split, so 1250.75 gives n = 1250 and
        // paise = 75, and 28.999999999999996 gives n = 29 and paise = 0; the paise part is then
        // worded like any number below one hundred.
        val totalPaise = Math.round(amount * 100)
        val n = totalPaise / 100
        val paise = totalPaise % 100
        // Only an amount that rounds to 0.00 returns this fixed phrase; every other amount goes
        // through the grouping below.
        if (n == 0L && paise == 0L) return "Zero Rupees Only"
        val units = arrayOf("", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen")
        val tens = arrayOf("", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety")
        
        var result = ""
        var num = n
        // A crore is ten million and a lakh is one hundred thousand. Each division takes one
        // group, and each modulo leaves the remainder for the next smaller group.
        val crore = num / 10000000
        num %= 10000000
        val lakh = num / 100000
        num %= 100000
        val thousand = num / 1000
        num %= 1000
        val rem = num
        
        // Each nonzero group is worded and followed by its scale name, and zero groups are
        // skipped. So 1,00,05,000 gives crore 1, lakh 0, thousand 5 and rem 0, which reads "One
        // Crore Five Thousand".
        if (crore > 0) result += "${convertBelowThousand(units, tens, crore)} Crore "
        if (lakh > 0) result += "${convertBelowThousand(units, tens, lakh)} Lakh "
        if (thousand > 0) result += "${convertBelowThousand(units, tens, thousand)} Thousand "
        if (rem > 0) result += convertBelowThousand(units, tens, rem)
        
        // Trimming removes the space left after the last scale name before the currency word is
        // appended.
        result = result.trim() + " Rupees"
        if (paise > 0) {
            // paise is always below 100, so it fits convertBelowThousand. For example, 1250.75
            // ends as "One Thousand Two Hundred Fifty Rupees and Seventy Five Paise Only".
            result += " and ${convertBelowThousand(units, tens, paise)} Paise"
        }
        return "$result Only"
    }

    /**
     * Returns the complete HTML page as a string. Page size and template name choose the CSS and
     * colours. The same flags choose both the item-row layout and the header cells in the table
     * head, so the two stay column-aligned only if both when-chains keep the same branch order.
     */
    fun generateInvoiceHtml(
        invoice: Invoice,
        items: List<InvoiceItem>,
        profile: BusinessProfile,
        customer: Customer? = null
    ): String {
        // The pattern is assembled from the two show flags. Both flags give "dd MMM yyyy, hh:mm
        // a", date only gives "dd MMM yyyy", and time only gives "hh:mm a". With neither flag the
        // pattern is empty, which skips formatting and the Date line in the header.
        val dateFormatPattern = buildString {
            if (profile.showInvoiceDate) append("dd MMM yyyy")
            if (profile.showInvoiceTime) {
                if (isNotEmpty()) append(", ")
                append("hh:mm a")
            }
        }
        val dateStr = if (dateFormatPattern.isNotEmpty()) {
            // invoice.date is used as epoch milliseconds. Month names and AM/PM follow the
            // machine's default locale, and the time follows its default time zone.
            SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(Date(invoice.date))
        } else ""

        // A blank page size falls back to A4.
        val pageSize = profile.printPageSize.ifBlank { "A4" }
        // Matching is by substring, so any size text that contains 80 or 58, such as "80mm" or
        // "Thermal 58", selects a thermal layout. If both appear, the 58 mm CSS wins, because it
        // is checked first in cssPageSizing.
        val is80mm = pageSize.contains("80", ignoreCase = true)
        val is58mm = pageSize.contains("58", ignoreCase = true)
        // isThermal drives most layout switches below: row shape, hidden GST columns, the
        // billed-by block, QR placement and the closing thank-you line.
        val isThermal = is80mm || is58mm
        // A5 must match the whole string, ignoring case; any size that is neither thermal nor A5
        // gets the A4 styles.
        val isA5 = pageSize.equals("A5", ignoreCase = true)

        // A blank template name falls back to "Professional", which matches none of the named
        // checks and so takes every default branch.
        val templateType = profile.invoiceTemplate.ifBlank { "Professional" }
        val isModern = templateType.equals("Modern Clean", ignoreCase = true)
        // Thermal sizes force the compact style whatever the template name is, but isModern or
        // isGstCompliant can still be true alongside it.
        val isCompactPos = templateType.equals("Compact POS", ignoreCase = true) || isThermal
        val isGstCompliant = templateType.equals("GST Compliant", ignoreCase = true)

        // hasGST is true when either GST option is on. It changes the totals labels, the heading
        // text and the thermal row total, even where no GST column is drawn.
        val hasGST = profile.showGstColumn || profile.showGstSplit
        // Split columns take precedence over the single GST column, so at most one is drawn.
        // Neither is drawn on thermal paper, which uses its own narrow GST column instead.
        val showGstSplit = profile.showGstSplit && !isThermal
        val showGstColumn = profile.showGstColumn && !showGstSplit && !isThermal
        val showThermalGst = isThermal && hasGST
        // The HSN, SKU and discount flags come straight from the profile and apply to all three
        // non-thermal layouts. On thermal paper only HSN is shown, inside the name row.
        val showHsn = profile.showItemHsn
        val showSku = profile.showItemSku
        val showDiscCol = profile.showItemDiscount

        // Dynamic flag: only show GST totals & breakdown if we have tax values
        val hasTaxData = hasGST && (invoice.taxAmount > 0.001 || items.any { it.taxAmount > 0.001 })

        // 1. Logo
        val logoBase64 = if (profile.showLogoOnInvoice) getLogoBase64(profile.logoUri) else null

        // 2. Dynamic UPI QR Code
        var qrBase64: String? = null
        // The QR code is made only when it is enabled and a UPI ID is set. Otherwise qrBase64
        // stays null and both QR blocks in the template are left out.
        if (profile.showQrOnInvoice && profile.upiId.isNotBlank()) {
            // The shop name is form-encoded, so spaces become "+" and symbols are percent-escaped
            // in the query. "Store" is used only if encoding throws.
            val payeeName = try {
                URLEncoder.encode(profile.name, "UTF-8")
            } catch (e: Exception) {
                "Store"
            }
            // The link follows the UPI payment URI scheme: pa is the payee address, pn the payee
            // name, am the amount, cu the currency and tn the note. The amount is fixed to two
            // decimals with the US locale, so the separator is always a dot; for example, 1250.5
            // becomes am=1250.50.
            val upiUrl = "upi://pay?pa=${profile.upiId}&pn=$payeeName&am=${"%.2f".format(java.util.Locale.US, invoice.grandTotal)}&cu=INR&tn=Bill-${invoice.billNumber}"
            // Thermal receipts request a smaller code, 120 against 160. The returned string is
            // placed directly in an img src attribute.
            qrBase64 = DesktopQrGenerator.generateQrBase64(upiUrl, if (isThermal) 120 else 160)
        }

        // 3. Build Items Rows
        val itemsHtml = StringBuilder()
        // Each item gets a 1-based serial number and one of four row layouts. The branch order
        // here (thermal, split, single GST column, plain) mirrors the when-chain in the table
        // head.
        items.forEachIndexed { index, item ->
            val taxablePerItem = item.quantity * item.rate
            val taxPerc = item.taxPercentage
            // CGST and SGST each take half of the item's percentage and half of its stored
            // taxAmount. The tax is not recomputed from quantity, rate and percentage.
            val cgstPerc = taxPerc / 2.0
            val cgstAmt = item.taxAmount / 2.0
            val sgstAmt = item.taxAmount / 2.0
            
            // A whole half-rate prints with no decimals and any other with one decimal, so 18%
            // shows as 9% and 5% shows as 2.5%.
            val splitPercStr = if (cgstPerc % 1.0 == 0.0) "${cgstPerc.toInt()}%" else "${"%.1f".format(java.util.Locale.US, cgstPerc)}%"
            // The SKU line sits under the product name only in the three non-thermal layouts, and
            // it is escaped like every other user-entered field.
            val skuLabel = if (showSku && item.sku.isNotBlank()) "<br/><span style='font-size: 10px; color: #64748b;'>SKU: ${escapeHtml(item.sku)}</span>" else ""

            // Each thermal item uses two table rows: the name first, then quantity, rate, an
            // optional GST percentage and the total. The total is totalPrice when GST is on, and
            // quantity times rate otherwise.
            if (isThermal) {
                // The name cell spans every column of the detail row below it: three normally, and
                // four when the thermal GST column is shown.
                val span = if (showThermalGst) 4 else 3
                itemsHtml.append("""
                    <tr>
                        <td colspan="$span" style="padding-top: 4px; font-weight: bold; border-top: 1px dashed #cbd5e1;">
                            ${index + 1}. ${escapeHtml(item.productName)}
                            ${if (showHsn && item.hsnCode.isNotBlank()) "<span style='font-size: 9px; font-weight: normal; color: #64748b;'> [HSN:${escapeHtml(item.hsnCode)}]</span>" else ""}
                        </td>
                    </tr>
                    <tr style="border-bottom: 1px dashed #cbd5e1;">
                        <td style="text-align: left; padding-bottom: 4px; color: #475569;">${item.quantity} ${escapeHtml(item.unit)}</td>
                        <td style="text-align: right; padding-bottom: 4px; color: #475569;">@ ₹${"%.2f".format(java.util.Locale.US, item.rate)}</td>
                        ${if (showThermalGst) {
                            "<td style='text-align: right; padding-bottom: 4px; color: #0284c7;'>${if (item.taxPercentage > 0.0) "${item.taxPercentage.toInt()}%" else "-"}</td>"
                        } else ""}
                        <td style="text-align: right; padding-bottom: 4px; font-weight: bold;">₹${"%.2f".format(java.util.Locale.US, if (hasGST) item.totalPrice else taxablePerItem)}</td>
                    </tr>
                """.trimIndent())
            } else if (showGstSplit) {
                // The split layout shows quantity times rate as Taxable, then each tax half with
                // its rate, then totalPrice. The Disc cell, when enabled, holds a fixed dash.
                itemsHtml.append("""
                    <tr>
                        <td style="text-align: center; padding: 7px 4px; border-bottom: 1px solid #e2e8f0;">${index + 1}</td>
                        <td style="padding: 7px 6px; border-bottom: 1px solid #e2e8f0;">
                            <strong>${escapeHtml(item.productName)}</strong>$skuLabel
                        </td>
                        ${if (showHsn) {
                            "<td style='text-align: center; padding: 7px 4px; border-bottom: 1px solid #e2e8f0; font-size: 11px; color: #475569;'>${if (item.hsnCode.isBlank()) "-" else escapeHtml(item.hsnCode)}</td>"
                        } else ""}
                        <td style="text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0;">${item.quantity} ${escapeHtml(item.unit)}</td>
                        <td style="text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0;">₹${"%.2f".format(java.util.Locale.US, item.rate)}</td>
                        ${if (showDiscCol) {
                            "<td style='text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0; color: #16a34a;'>-</td>"
                        } else ""}
                        <td style="text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0; font-weight: 500;">₹${"%.2f".format(java.util.Locale.US, taxablePerItem)}</td>
                        <td style="text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0; color: #0284c7;">
                            <span style="font-size: 10px; color: #64748b;">$splitPercStr</span><br/>₹${"%.2f".format(java.util.Locale.US, cgstAmt)}
                        </td>
                        <td style="text-align: right; padding: 7px 4px; border-bottom: 1px solid #e2e8f0; color: #0284c7;">
                            <span style="font-size: 10px; color: #64748b;">$splitPercStr</span><br/>₹${"%.2f".format(java.util.Locale.US, sgstAmt)}
                        </td>
                        <td style="text-align: right; padding: 7px 6px; border-bottom: 1px solid #e2e8f0; font-weight: bold;">₹${"%.2f".format(java.util.Locale.US, item.totalPrice)}</td>
                    </tr>
                """.trimIndent())
            } else if (showGstColumn) {
                // In the single GST column the rate is cut to a whole number, so 12.5 prints as
                // 12%, and a zero rate shows a dash. The Total cell is totalPrice.
                itemsHtml.append("""
                    <tr>
                        <td style="text-align: center; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">${index + 1}</td>
                        <td style="padding: 8px 6px; border-bottom: 1px solid #e2e8f0;">
                            <strong>${escapeHtml(item.productName)}</strong>$skuLabel
                        </td>
                        ${if (showHsn) {
                            "<td style='text-align: center; padding: 8px 4px; border-bottom: 1px solid #e2e8f0; font-size: 11px; color: #475569;'>${if (item.hsnCode.isBlank()) "-" else escapeHtml(item.hsnCode)}</td>"
                        } else ""}
                        <td style="text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">${item.quantity} ${escapeHtml(item.unit)}</td>
                        <td style="text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">₹${"%.2f".format(java.util.Locale.US, item.rate)}</td>
                        ${if (showDiscCol) {
                            "<td style='text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0; color: #16a34a;'>-</td>"
                        } else ""}
                        <td style="text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0; color: #0284c7;">${if (item.taxPercentage > 0.0) "${item.taxPercentage.toInt()}%" else "-"}</td>
                        <td style="text-align: right; padding: 8px 6px; border-bottom: 1px solid #e2e8f0; font-weight: bold;">₹${"%.2f".format(java.util.Locale.US, item.totalPrice)}</td>
                    </tr>
                """.trimIndent())
            } else {
                // With no GST column, the Total cell is quantity times rate rather than
                // totalPrice, so tax stored on the item does not appear in the row.
                itemsHtml.append("""
                    <tr>
                        <td style="text-align: center; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">${index + 1}</td>
                        <td style="padding: 8px 6px; border-bottom: 1px solid #e2e8f0;">
                            <strong>${escapeHtml(item.productName)}</strong>$skuLabel
                        </td>
                        ${if (showHsn) {
                            "<td style='text-align: center; padding: 8px 4px; border-bottom: 1px solid #e2e8f0; font-size: 11px; color: #475569;'>${if (item.hsnCode.isBlank()) "-" else escapeHtml(item.hsnCode)}</td>"
                        } else ""}
                        <td style="text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">${item.quantity} ${escapeHtml(item.unit)}</td>
                        <td style="text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0;">₹${"%.2f".format(java.util.Locale.US, item.rate)}</td>
                        ${if (showDiscCol) {
                            "<td style='text-align: right; padding: 8px 4px; border-bottom: 1px solid #e2e8f0; color: #16a34a;'>-</td>"
                        } else ""}
                        <td style="text-align: right; padding: 8px 6px; border-bottom: 1px solid #e2e8f0; font-weight: bold;">₹${"%.2f".format(java.util.Locale.US, taxablePerItem)}</td>
                    </tr>
                """.trimIndent())
            }
        }

        // 4. Generate HSN GST Breakdown Table
        val gstBreakdownHtml = if (hasGST && hasTaxData && !isThermal) {
            // Items are grouped by the pair of HSN code and tax rate, so one code at two rates
            // gives two rows, and blank codes share the GENERAL group. groupBy keeps the order in
            // which each pair first appears.
            val hsnGroups = items.groupBy { 
                val hsn = if (it.hsnCode.isBlank()) "GENERAL" else it.hsnCode
                val rate = it.taxPercentage
                hsn to rate
            }
            
            val rowsHtml = StringBuilder()
            // These running totals feed the table's Total row. They are summed from the groups,
            // not read from the invoice, so they can differ from the invoice-level CGST, SGST and
            // tax figures in the totals box.
            var grandCgstAmt = 0.0
            var grandSgstAmt = 0.0
            var grandTaxAmt = 0.0
            var grandTaxable = 0.0
            
            hsnGroups.forEach { (hsnPair, groupItems) ->
                val hsn = hsnPair.first
                val rate = hsnPair.second
                val splitRate = rate / 2.0
                val splitRateStr = if (splitRate % 1.0 == 0.0) "${splitRate.toInt()}%" else "${"%.1f".format(java.util.Locale.US, splitRate)}%"
                // The taxable value is quantity times rate, summed over the group, before tax and
                // before any invoice discount.
                val taxablePart = groupItems.sumOf { it.quantity * it.rate }
                val taxPart = groupItems.sumOf { it.taxAmount }
                // Each half is half of the group's summed tax. For example, two items taxed 9.00
                // and 5.40 give 14.40 total tax, with 7.20 each for CGST and SGST.
                val cgstAmtPart = taxPart / 2.0
                val sgstAmtPart = taxPart / 2.0
                
                grandTaxable += taxablePart
                grandCgstAmt += cgstAmtPart
                grandSgstAmt += sgstAmtPart
                grandTaxAmt += taxPart
                
                // The HSN is escaped because it is user text. Both rate cells repeat the same
                // half-rate string.
                rowsHtml.append("""
                    <tr>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: left;">${escapeHtml(hsn)}</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, taxablePart)}</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">$splitRateStr</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, cgstAmtPart)}</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">$splitRateStr</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, sgstAmtPart)}</td>
                        <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right; font-weight: bold;">₹${"%.2f".format(java.util.Locale.US, taxPart)}</td>
                    </tr>
                """.trimIndent())
            }
            
            """
            <div style="margin-top: 15px; margin-bottom: 18px;">
                <div style="font-size: 11px; font-weight: bold; color: #334155; margin-bottom: 5px; text-transform: uppercase; letter-spacing: 0.5px;">
                    GST Tax Breakdown (Central & State Tax)
                </div>
                <table style="width: 100%; border: 1px solid #cbd5e1; border-collapse: collapse; font-size: 11px;">
                    <thead>
                        <tr style="background: #f1f5f9; color: #475569;">
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: left;">HSN/SAC</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">Taxable Value</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">CGST Rate</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">CGST Amt</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">SGST Rate</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">SGST Amt</th>
                            <th style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">Total Tax</th>
                        </tr>
                    </thead>
                    <tbody>
                        $rowsHtml
                        <tr style="background: #f8fafc; font-weight: bold;">
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: left;">Total</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, grandTaxable)}</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">-</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, grandCgstAmt)}</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">-</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right;">₹${"%.2f".format(java.util.Locale.US, grandSgstAmt)}</td>
                            <td style="padding: 5px 8px; border: 1px solid #cbd5e1; text-align: right; color: #dc2626;">₹${"%.2f".format(java.util.Locale.US, grandTaxAmt)}</td>
                        </tr>
                    </tbody>
                </table>
            </div>
            """.trimIndent()
        } else ""

        // 5. CSS Layout Definitions
        val cssPageSizing = when {
            // This block is inserted after the base body rule in the stylesheet, so its body
            // settings override the base padding and font. The 58 mm body is narrower than the
            // paper to leave room for the margins, and the print button bar is hidden even on
            // screen.
            is58mm -> """
                @page { size: 58mm auto; margin: 1mm; }
                body { width: 50mm; max-width: 50mm; margin: 0 auto; padding: 2px; font-size: 10px; font-family: 'Courier New', monospace; }
                .invoice-card { width: 100%; max-width: 100%; padding: 2px; border: none; box-shadow: none; }
                .store-title { font-size: 14px; text-align: center; }
                .header-meta { text-align: center; font-size: 9px; }
                table.items-table { width: 100%; font-size: 9px; border-collapse: collapse; }
                .total-box { width: 100%; float: none; padding: 4px 0; border-top: 1px dashed #000; border-bottom: 1px dashed #000; }
                .grand-total { font-size: 13px; font-weight: bold; }
                .print-btn-bar { display: none; }
            """.trimIndent()
            // 80 mm paper uses the same structure as 58 mm, with a wider body and larger fonts,
            // and it also hides the button bar.
            is80mm -> """
                @page { size: 80mm auto; margin: 2mm; }
                body { width: 72mm; max-width: 72mm; margin: 0 auto; padding: 4px; font-size: 11px; font-family: 'Segoe UI', Tahoma, monospace; }
                .invoice-card { width: 100%; max-width: 100%; padding: 4px; border: none; box-shadow: none; }
                .store-title { font-size: 16px; text-align: center; }
                .header-meta { text-align: center; font-size: 10px; }
                table.items-table { width: 100%; font-size: 10px; border-collapse: collapse; }
                .total-box { width: 100%; float: none; padding: 6px 0; border-top: 1px dashed #000; border-bottom: 1px dashed #000; }
                .grand-total { font-size: 15px; font-weight: bold; }
                .print-btn-bar { display: none; }
            """.trimIndent()
            // A5 prints in landscape, with a narrower card and total box than A4; it keeps the
            // on-screen print button, which the print media rule hides when printing.
            isA5 -> """
                @page { size: A5 landscape; margin: 6mm; }
                body { margin: 0; padding: 12px; font-size: 11px; background: #f1f5f9; }
                .invoice-card { max-width: 680px; margin: 0 auto; background: white; padding: 18px; border-radius: 8px; }
                .store-title { font-size: 20px; }
                table.items-table { width: 100%; border-collapse: collapse; font-size: 11px; }
                .total-box { width: 280px; float: right; padding: 10px; border-radius: 6px; }
                .grand-total { font-size: 16px; }
            """.trimIndent()
            else -> """
                @page { size: A4 portrait; margin: 10mm; }
                body { margin: 0; padding: 25px; font-size: 13px; background: #f8fafc; }
                .invoice-card { max-width: 840px; margin: 0 auto; background: white; padding: 32px; border-radius: 12px; box-shadow: 0 4px 6px -1px rgba(0,0,0,0.08); }
                .store-title { font-size: 24px; }
                table.items-table { width: 100%; border-collapse: collapse; }
                .total-box { width: 320px; float: right; padding: 14px; border-radius: 8px; }
                .grand-total { font-size: 18px; }
            """.trimIndent()
        }

        // The theme colour is checked in this order: Modern Clean, then GST Compliant, then
        // compact or thermal, then the default. The result colours the store title and the grand
        // total.
        val primaryThemeColor = when {
            isModern -> "#d32f2f"
            isGstCompliant -> "#0f172a"
            isCompactPos -> "#1e293b"
            else -> "#b91c1c"
        }

        // Here GST Compliant is checked before Modern, and thermal before the default. So a
        // thermal page with the GST Compliant template gets the solid GST Compliant separator, not
        // the dashed one.
        val borderBottomSeparator = when {
            isGstCompliant -> "3px solid #0f172a"
            isModern -> "2px solid #fee2e2"
            isThermal -> "1px dashed #000000"
            else -> "2px solid #e2e8f0"
        }

        // The header cell background follows the same order as the separator: GST Compliant, then
        // Modern, then thermal.
        val thBackground = when {
            isGstCompliant -> "#f8fafc"
            isModern -> "#fef2f2"
            isThermal -> "transparent"
            else -> "#f1f5f9"
        }

        // The header text colour uses that same order, so the header background and text colour
        // always come from the same template branch.
        val thColor = when {
            isGstCompliant -> "#0f172a"
            isModern -> "#991b1b"
            isThermal -> "#000000"
            else -> "#334155"
        }

        // The amount in words is shown only for the GST Compliant template on non-thermal paper,
        // and it is spelled from grandTotal.
        val amountInWordsLabel = if (isGstCompliant && !isThermal) {
            """
            <div style="margin-top: 10px; font-size: 11px; padding: 8px; background: #f8fafc; border: 1px solid #e2e8f0; border-radius: 6px;">
                <strong>Amount in Words:</strong> <i>${convertNumberToWords(invoice.grandTotal)}</i>
            </div>
            """.trimIndent()
        } else ""

        // Each shop detail needs both its show flag and a non-blank value. A missing piece becomes
        // an empty string, so the template gains no empty div.
        val shopAddressHtml = if (profile.showShopAddress && profile.address.isNotBlank()) "<div>${escapeHtml(profile.address)}</div>" else ""
        // Phone and email share one line, joined with " | " when both are present.
        val shopContactParts = mutableListOf<String>()
        if (profile.showShopPhone && profile.phone.isNotBlank()) shopContactParts.add("Phone: ${escapeHtml(profile.phone)}")
        if (profile.showShopEmail && profile.email.isNotBlank()) shopContactParts.add("Email: ${escapeHtml(profile.email)}")
        val shopContactHtml = if (shopContactParts.isNotEmpty()) "<div>${shopContactParts.joinToString(" | ")}</div>" else ""
        val shopGstinHtml = if (profile.showShopGstin && profile.gstin.isNotBlank()) "<div style='margin-top: 2px;'><strong>GSTIN:</strong> ${escapeHtml(profile.gstin)}</div>" else ""
        // The proprietor line has no show flag and appears whenever a name is set. The same name
        // is reused above "Authorized Signatory".
        val shopkeeperHtml = if (profile.shopkeeperName.isNotBlank()) "<div style='font-size: 12px; font-weight: 600; color: #475569;'>Proprietor: ${escapeHtml(profile.shopkeeperName)}</div>" else ""

        // The customer phone comes from the invoice itself, while address and GSTIN come from the
        // optional Customer. So those two lines are absent when no customer is passed.
        val custPhoneHtml = if (profile.showCustomerPhone && invoice.customerPhone.isNotBlank()) "<div>Phone: ${escapeHtml(invoice.customerPhone)}</div>" else ""
        // A null customer collapses to an empty string, which the isNotBlank tests below then
        // reject.
        val custAddrStr = customer?.address?.ifBlank { "" } ?: ""
        val custGstinStr = customer?.gstin?.ifBlank { "" } ?: ""
        val custAddrHtml = if (profile.showCustomerAddress && custAddrStr.isNotBlank()) "<div>Address: ${escapeHtml(custAddrStr)}</div>" else ""
        val custGstinHtml = if (profile.showCustomerGstin && custGstinStr.isNotBlank()) "<div><strong>GSTIN:</strong> ${escapeHtml(custGstinStr)}</div>" else ""

        // The bank block appears when either an account number or a UPI ID is set. IFSC is printed
        // next to the account number even when IFSC is blank.
        val bankDetailsHtml = if (profile.showBankDetailsOnInvoice && (profile.bankAccountNumber.isNotBlank() || profile.upiId.isNotBlank())) {
            """
            <div style="margin-bottom: 8px; padding: 8px; background: #f8fafc; border: 1px solid #e2e8f0; border-radius: 6px;">
                <strong style="color: #334155;">Bank Details for Payment:</strong><br/>
                ${if (profile.bankHolderName.isNotBlank()) "A/C Name: ${escapeHtml(profile.bankHolderName)}<br/>" else ""}
                ${if (profile.bankAccountNumber.isNotBlank()) "A/C No: ${escapeHtml(profile.bankAccountNumber)} | IFSC: ${escapeHtml(profile.bankIfsc)}<br/>" else ""}
                ${if (profile.upiId.isNotBlank()) "UPI ID: <strong>${escapeHtml(profile.upiId)}</strong>" else ""}
            </div>
            """.trimIndent()
        } else ""

        // The terms text is escaped but its line breaks are not turned into <br/>, so multi-line
        // terms collapse onto one line in the page.
        val termsSectionHtml = if (profile.showTermsSection && profile.invoiceTerms.isNotBlank()) {
            """
            <div style="font-size: 11px; color: #64748b;">
                <strong>Terms & Conditions:</strong><br/>
                ${escapeHtml(profile.invoiceTerms)}
            </div>
            """.trimIndent()
        } else ""

        // Assemble Final HTML DOM string
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="utf-8"/>
                <title>Invoice #${escapeHtml(invoice.billNumber)} - ${escapeHtml(profile.name)}</title>
                <style>
                    body {
                        font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif;
                        color: #1e293b;
                        margin: 0;
                        padding: 20px;
                    }
                    ${cssPageSizing}
                    .header {
                        display: flex;
                        justify-content: space-between;
                        align-items: flex-start;
                        border-bottom: ${borderBottomSeparator};
                        padding-bottom: 16px;
                        margin-bottom: 18px;
                    }
                    .store-title {
                        font-weight: 800;
                        color: ${primaryThemeColor};
                        margin: 0 0 3px 0;
                    }
                    .meta-row {
                        display: flex;
                        justify-content: space-between;
                        margin-bottom: 16px;
                    }
                    table.items-table th {
                        background: ${thBackground};
                        color: ${thColor};
                        font-size: 11px;
                        text-transform: uppercase;
                        padding: 8px 6px;
                        border-bottom: 2px solid #cbd5e1;
                    }
                    .total-box {
                        background: #f8fafc;
                        border: 1px solid #e2e8f0;
                    }
                    .total-row {
                        display: flex;
                        justify-content: space-between;
                        margin-bottom: 6px;
                        font-size: 12px;
                    }
                    .grand-total {
                        font-weight: 800;
                        color: ${primaryThemeColor};
                        border-top: 1px dashed #cbd5e1;
                        padding-top: 6px;
                        margin-top: 6px;
                    }
                    .print-btn-bar {
                        text-align: center;
                        margin-bottom: 18px;
                    }
                    .btn {
                        background: #d32f2f;
                        color: white;
                        padding: 10px 24px;
                        border-radius: 8px;
                        border: none;
                        font-size: 14px;
                        font-weight: bold;
                        cursor: pointer;
                        box-shadow: 0 2px 4px rgba(0,0,0,0.15);
                    }
                    .btn:hover { background: #b71c1c; }
                    @media print {
                        body { background: white !important; padding: 0 !important; }
                        .invoice-card { box-shadow: none !important; padding: 0 !important; max-width: 100% !important; }
                        .print-btn-bar { display: none !important; }
                    }
                </style>
            </head>
            <body>
                <div class="print-btn-bar">
                    <button class="btn" onclick="window.print()">Print Invoice (Ctrl + P)</button>
                </div>
                <div class="invoice-card">
                    ${if (isGstCompliant && hasGST) """
                    <div style="display: flex; justify-content: space-between; border-bottom: 1px solid #cbd5e1; padding-bottom: 4px; margin-bottom: 10px; font-size: 11px; color: #475569;">
                        <span><strong>TAX INVOICE</strong> (Under Section 31 of CGST Act)</span>
                        <span><strong>Original for Recipient</strong></span>
                    </div>
                    """ else ""}

                    <div class="header">
                        <div style="display: flex; gap: 14px; align-items: center;">
                            ${if (logoBase64 != null) """
                            <img src="$logoBase64" alt="Logo" style="max-height: 70px; max-width: 90px; object-fit: contain; border-radius: 6px;"/>
                            """ else ""}
                            <div>
                                <h1 class="store-title">${escapeHtml(profile.name)}</h1>
                                $shopkeeperHtml
                                $shopAddressHtml
                                $shopContactHtml
                                $shopGstinHtml
                            </div>
                        </div>
                        <div style="text-align: right;">
                            <div style="font-size: 18px; font-weight: 800; color: #1e293b;">
                                ${if (invoice.type == "PURCHASE") "PURCHASE INWARD"
                                  else if (invoice.type.contains("RETURN") || invoice.type.contains("RET")) "CREDIT / DEBIT NOTE"
                                  else if (hasGST) "TAX INVOICE" else "RETAIL INVOICE"}
                            </div>
                            <div style="color: #64748b; font-size: 13px; font-weight: bold;">#${escapeHtml(invoice.billNumber)}</div>
                            ${if (dateStr.isNotBlank()) "<div style='color: #64748b; font-size: 12px;'>Date: $dateStr</div>" else ""}
                            <div style="margin-top: 6px;">
                                <span style="background: #dcfce7; color: #15803d; padding: 2px 8px; border-radius: 4px; font-size: 11px; font-weight: bold;">
                                    ${escapeHtml(invoice.paymentMode.toString())} - ${escapeHtml(invoice.status.toString())}
                                </span>
                            </div>
                        </div>
                    </div>

                    <div class="meta-row">
                        <div>
                            <div style="font-size: 11px; color: #64748b; font-weight: bold; text-transform: uppercase;">BILL TO:</div>
                            <div style="font-size: 14px; font-weight: bold; color: #0f172a;">${escapeHtml(invoice.customerName)}</div>
                            $custPhoneHtml
                            $custAddrHtml
                            $custGstinHtml
                        </div>
                        ${if (invoice.staffName.isNotBlank() && !isThermal) """
                        <div style="text-align: right;">
                            <div style="font-size: 11px; color: #64748b; font-weight: bold; text-transform: uppercase;">BILLED BY:</div>
                            <div style="font-weight: 600; font-size: 13px;">${escapeHtml(invoice.staffName)}</div>
                        </div>
                        """ else ""}
                    </div>

                    <table class="items-table">
                        <thead>
                            <tr>
                                ${when {
                                    isThermal -> """
                                <th style="text-align: left;">Item</th>
                                <th style="text-align: right;">Rate</th>
                                ${if (showThermalGst) "<th style='text-align: right;'>GST</th>" else ""}
                                <th style="text-align: right;">Total</th>
                                """
                                    showGstSplit -> """
                                <th style="width: 4%;">#</th>
                                <th style="text-align: left; width: 26%;">Item / Description</th>
                                ${if (showHsn) "<th style='text-align: center; width: 9%;'>HSN/SAC</th>" else ""}
                                <th style="text-align: right; width: 8%;">Qty</th>
                                <th style="text-align: right; width: 9%;">Rate</th>
                                ${if (showDiscCol) "<th style='text-align: right; width: 6%;'>Disc</th>" else ""}
                                <th style="text-align: right; width: 11%;">Taxable</th>
                                <th style="text-align: right; width: 11%;">CGST</th>
                                <th style="text-align: right; width: 11%;">SGST</th>
                                <th style="text-align: right; width: 12%;">Total</th>
                                """
                                    showGstColumn -> """
                                <th style="width: 5%;">#</th>
                                <th style="text-align: left; width: 42%;">Item / Description</th>
                                ${if (showHsn) "<th style='text-align: center; width: 12%;'>HSN/SAC</th>" else ""}
                                <th style="text-align: right; width: 9%;">Qty</th>
                                <th style="text-align: right; width: 11%;">Rate</th>
                                ${if (showDiscCol) "<th style='text-align: right; width: 7%;'>Disc</th>" else ""}
                                <th style="text-align: right; width: 8%;">GST%</th>
                                <th style="text-align: right; width: 13%;">Total</th>
                                """
                                    else -> """
                                <th style="width: 5%;">#</th>
                                <th style="text-align: left; width: 48%;">Item / Description</th>
                                ${if (showHsn) "<th style='text-align: center; width: 12%;'>HSN/SAC</th>" else ""}
                                <th style="text-align: right; width: 10%;">Qty</th>
                                <th style="text-align: right; width: 12%;">Rate</th>
                                ${if (showDiscCol) "<th style='text-align: right; width: 8%;'>Disc</th>" else ""}
                                <th style="text-align: right; width: 15%;">Total</th>
                                """
                                }}
                            </tr>
                        </thead>
                        <tbody>
                            $itemsHtml
                        </tbody>
                    </table>

                    $gstBreakdownHtml
                    $amountInWordsLabel

                    <div style="margin-top: 14px;">
                        ${if (qrBase64 != null && !isThermal) """
                        <div style="float: left; width: 170px; text-align: center; padding: 10px; border: 1px solid #e2e8f0; border-radius: 8px; background: #fafafa;">
                            <img src="$qrBase64" alt="Scan & Pay" style="width: 130px; height: 130px; display: block; margin: 0 auto;"/>
                            <div style="font-size: 11px; font-weight: bold; color: #1e293b; margin-top: 4px;">SCAN & PAY (UPI)</div>
                            <div style="font-size: 9px; color: #64748b;">${escapeHtml(profile.upiId)}</div>
                        </div>
                        """ else ""}

                        <div class="total-box">
                            <div class="total-row">
                                <span>${if (hasGST) "Sub Total (Taxable):" else "Sub Total:"}</span>
                                <strong>₹${"%.2f".format(java.util.Locale.US, invoice.subTotal)}</strong>
                            </div>
                            ${if (profile.showDiscountRow && invoice.discountAmount > 0.0) """
                            <div class="total-row" style="color: #16a34a;">
                                <span>Discount (${escapeHtml(invoice.discountType.toString())}):</span>
                                <strong>- ₹${"%.2f".format(java.util.Locale.US, invoice.discountAmount)}</strong>
                            </div>
                            <div class="total-row">
                                <span>${if (hasGST) "Net Taxable:" else "Net Amount:"}</span>
                                <strong>₹${"%.2f".format(java.util.Locale.US, invoice.subTotal - invoice.discountAmount)}</strong>
                            </div>
                            """ else ""}
                            ${if (showGstSplit && hasTaxData) """
                            <div class="total-row">
                                <span>CGST Amount:</span>
                                <strong style="color: #0369a1;">₹${"%.2f".format(java.util.Locale.US, invoice.cgstAmount)}</strong>
                            </div>
                            <div class="total-row">
                                <span>SGST Amount:</span>
                                <strong style="color: #0369a1;">₹${"%.2f".format(java.util.Locale.US, invoice.sgstAmount)}</strong>
                            </div>
                            <div class="total-row" style="color: #475569; font-size: 11px; border-top: 1px dotted #cbd5e1; padding-top: 3px;">
                                <span>Total GST:</span>
                                <span>₹${"%.2f".format(java.util.Locale.US, invoice.taxAmount)}</span>
                            </div>
                            """ else if (hasGST && hasTaxData) """
                            <div class="total-row">
                                <span>GST Tax Amount:</span>
                                <strong style="color: #0369a1;">₹${"%.2f".format(java.util.Locale.US, invoice.taxAmount)}</strong>
                            </div>
                            """ else ""}
                            <div class="total-row grand-total">
                                <span>Grand Total:</span>
                                <span>₹${"%.2f".format(java.util.Locale.US, invoice.grandTotal)}</span>
                            </div>
                        </div>
                        <div style="clear: both;"></div>
                    </div>

                    ${if (isThermal && qrBase64 != null) """
                    <div style="text-align: center; margin-top: 10px; padding: 6px 0; border-top: 1px dashed #000;">
                        <img src="$qrBase64" alt="Scan & Pay" style="width: 110px; height: 110px;"/>
                        <div style="font-size: 10px; font-weight: bold;">Scan to Pay via UPI</div>
                    </div>
                    """ else ""}

                    <div style="margin-top: 24px; display: flex; justify-content: space-between; align-items: flex-end; border-top: 1px solid #e2e8f0; padding-top: 12px;">
                        <div style="font-size: 11px; color: #64748b; max-width: 62%;">
                            $bankDetailsHtml
                            $termsSectionHtml
                        </div>
                        <div style="text-align: right; min-width: 170px;">
                            <div style="font-size: 12px; font-weight: bold; color: #1e293b;">For ${escapeHtml(profile.name)}</div>
                            <div style="margin-top: 32px; border-top: 1px solid #cbd5e1; padding-top: 4px; font-size: 11px; color: #64748b;">
                                ${if (profile.shopkeeperName.isNotBlank()) "<strong>${escapeHtml(profile.shopkeeperName)}</strong><br/>" else ""}Authorized Signatory
                            </div>
                        </div>
                    </div>

                    ${if (isThermal) """
                    <div style="text-align: center; margin-top: 12px; font-size: 9px; color: #64748b;">
                        - - - - - - - - - - Thank You - - - - - - - - - -
                    </div>
                    """ else ""}
                </div>
                <script>
                    window.onload = function() {
                        window.print();
                    };
                </script>
            </body>
            </html>
        """.trimIndent()
    }
}
