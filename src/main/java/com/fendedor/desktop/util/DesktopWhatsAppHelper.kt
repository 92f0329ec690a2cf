/*
 * Builds WhatsApp messages for invoices and payment reminders, and opens each one in the browser
 * as a WhatsApp send link. Each share method formats text from an Invoice or Customer, replacing a
 * blank shop name with a default. It then passes that text and a phone number to sendRawMessage.
 * sendRawMessage cleans the number, URL-encodes the text and opens the link. No state is kept
 * between calls, and failures end in a printed stack trace rather than a thrown exception.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DesktopWhatsAppHelper {

    /**
     * Opens the system default browser with the WhatsApp send endpoint
     */
    fun sendRawMessage(phone: String, message: String) {
        try {
            // Encode message for URL using UTF-8
            val encodedText = URLEncoder.encode(message, "UTF-8")
            
            // Format phone: strip everything except digits
            val cleanPhone = phone.replace("[^0-9]".toRegex(), "")
            // Any 10-digit number gets the 91 country prefix, so "98765 43210" becomes
            // "9876543210" and then "919876543210". A number with 12 digits already is left
            // unchanged.
            val finalPhone = if (cleanPhone.length == 10) "91$cleanPhone" else cleanPhone

            // WhatsApp Web URL: https://api.whatsapp.com/send?phone=91XXXXXXXXXX&text=TEXT
            val url = if (finalPhone.isNotBlank()) {
                "https://api.whatsapp.com/send?phone=$finalPhone&text=$encodedText"
            } else {
                "https://api.whatsapp.com/send?text=$encodedText"
            }

            // Launch native browser
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // URI(url) cannot fail on bad characters here, because the text is encoded and the
                // phone holds only digits.
                Desktop.getDesktop().browse(URI(url))
            } else {
                // Fallback for Windows
                val os = System.getProperty("os.name").lowercase(Locale.ENGLISH)
                // Without Desktop browse support, only Windows gets this fallback; on any other OS
                // the call does nothing.
                if (os.contains("win")) {
                    // cmd treats an unescaped & as a command separator, so the caret keeps the
                    // text parameter part of the URL passed to start.
                    Runtime.getRuntime().exec(arrayOf("cmd", "/c", "start", url.replace("&", "^&")))
                }
            }
        } catch (e: Exception) {
            // Errors from browse or exec stop here, so callers cannot tell whether the link was
            // opened.
            e.printStackTrace()
        }
    }

    /**
     * Shares an Invoice's details via WhatsApp Web
     */
    fun shareInvoice(invoice: Invoice, businessName: String) {
        // The hh and a patterns give a 12-hour clock with AM/PM, and invoice.date is read as epoch
        // milliseconds through Date(Long).
        val dateFormat = SimpleDateFormat("dd-MM-yyyy, hh:mm a", Locale.US)
        val dateStr = dateFormat.format(Date(invoice.date))

        val shopName = businessName.ifBlank { "My Shop" }
        val billNumber = invoice.billNumber
        val customerName = invoice.customerName.ifBlank { "Valued Customer" }
        // Locale.US forces a dot decimal separator with two places, so 1234.5 becomes "1234.50".
        val totalAmount = String.format(Locale.US, "%.2f", invoice.grandTotal)
        val paymentMode = invoice.paymentMode
        val orderStatus = invoice.status

        // trimIndent removes the shared leading indent, so the lines reach WhatsApp flush left.
        val msg = """
            🧾 *INVOICE #$billNumber*
            🏪 *Store:* $shopName
            📅 *Date:* $dateStr
            👤 *Customer:* $customerName
            
            💰 *Total Amount:* ₹$totalAmount
            💳 *Payment Mode:* $paymentMode ($orderStatus)
            
            🙏 *Thank you for shopping with us!*
        """.trimIndent()

        sendRawMessage(invoice.customerPhone, msg)
    }

    /**
     * Shares a Khata outstanding balance reminder via WhatsApp Web
     */
    fun shareKhataReminder(customer: Customer, businessName: String) {
        val shopName = businessName.ifBlank { "My Shop" }
        // The khata balance is formatted the same way as the invoice total, and the customer name
        // is used as given, with no default.
        val amountDue = String.format(Locale.US, "%.2f", customer.khataBalance)

        val msg = """
            🙏 *Namaste ${customer.name},*
            
            This is a friendly payment reminder from *$shopName*.
            
            📌 *Pending Khata Balance:* ₹$amountDue
            
            Kindly clear your outstanding balance at your earliest convenience. If you have already paid, please ignore this message.
            
            *Thank You!*
        """.trimIndent()

        sendRawMessage(customer.phone, msg)
    }

    /**
     * Shares a pending bills aging reminder via WhatsApp Web
     */
    fun shareAgingReminder(customer: Customer, daysOverdue: Long, oldestBillDateStr: String, businessName: String) {
        val shopName = businessName.ifBlank { "My Shop" }
        val amountDue = String.format(Locale.US, "%.2f", customer.khataBalance)
        
        // daysOverdue and oldestBillDateStr are inserted exactly as passed in, and the amount
        // appears twice in the text.
        val msg = """
            ⚠️ *PAYMENT REMINDER / उधारी भुगतान तगादा*
            
            नमस्ते *${customer.name}* जी,
            
            *$shopName* से आपका कुल हिसाब *₹$amountDue* बाकी है, जो पिछले *$daysOverdue दिनों* से लंबित (Pending) है।
            
            📅 सबसे पुराना हिसाब/बिल: *$oldestBillDateStr*
            💰 कुल बकाया राशि: *₹$amountDue*
            
            कृपया जल्द से जल्द भुगतान करके अपने खाते को नियमित बनाए रखें। 
            UPI या नकद भुगतान की सुविधा उपलब्ध है।
            
            🙏 *धन्यवाद!*
            *$shopName*
        """.trimIndent()

        sendRawMessage(customer.phone, msg)
    }
}
