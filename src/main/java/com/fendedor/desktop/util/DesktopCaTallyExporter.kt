/*
 * Turns invoices, customers and aging rows into accounting exports: an XML import envelope holding
 * ledger masters and vouchers, sales and purchase register CSVs, and a debtors aging CSV. Each
 * builder is a pure function from model lists to a String and shares no state, so they can be
 * called alone or in any order. exportCompleteCaPackageZip runs all four builders and then writes
 * their results as UTF-8 entries of one zip file. The private escape and date helpers are used by
 * every builder, so a change to them changes every output.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.AgingBracket
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.CustomerAgingReportItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stateless singleton; every call builds fresh StringBuilders and date formatters, so nothing is
 * carried between exports.
 */
object DesktopCaTallyExporter {

    /**
     * Replaces the ampersand first so that the entities added by the later replaces are not
     * escaped again, e.g. A&B<C becomes A&amp;B&lt;C and not A&amp;amp;B.
     */
    private fun escapeXml(text: String): String {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Doubles every quote first; after that a text with a quote always has a quote left, so it is
     * always wrapped. For example, say "hi" becomes "say ""hi""" and 1,5 becomes "1,5", while
     * plain text passes through unchanged.
     */
    private fun escapeCsv(text: String): String {
        val t = text.replace("\"", "\"\"")
        return if (t.contains(",") || t.contains("\n") || t.contains("\"") || t.contains("\r")) {
            "\"$t\""
        } else {
            t
        }
    }

    /**
     * Gives eight digits, year then month then day, which is the date form the voucher DATE tag
     * uses. A new SimpleDateFormat is made on each call because that class keeps mutable state,
     * and it formats in the JVM default time zone.
     */
    private fun formatTallyDate(millis: Long): String {
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(millis))
    }

    /**
     * Day-month-year with dashes for the CSV columns; built per call for the same reason as
     * formatTallyDate.
     */
    private fun formatDateDisplay(millis: Long): String {
        return SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(millis))
    }

    fun buildTallyXml(
        companyName: String,
        invoices: List<Invoice>,
        itemsMap: Map<Int, List<InvoiceItem>>,
        customers: List<Customer>
    ): String {
        val sb = StringBuilder(32768)
        // A blank company name falls back to a fixed default, so SVCURRENTCOMPANY is never empty.
        val cName = companyName.ifBlank { "Lotus Merchant" }

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<ENVELOPE>\n")
        sb.append("  <HEADER>\n")
        sb.append("    <TALLYREQUEST>Import Data</TALLYREQUEST>\n")
        sb.append("  </HEADER>\n")
        sb.append("  <BODY>\n")
        sb.append("    <IMPORTDATA>\n")
        sb.append("      <REQUESTDESC>\n")
        sb.append("        <REPORTNAME>All Masters</REPORTNAME>\n")
        sb.append("        <STATICVARIABLES>\n")
        sb.append("          <SVCURRENTCOMPANY>").append(escapeXml(cName)).append("</SVCURRENTCOMPANY>\n")
        sb.append("        </STATICVARIABLES>\n")
        sb.append("      </REQUESTDESC>\n")
        sb.append("      <REQUESTDATA>\n")

        // 1. Write standard ledgers
        val standardLedgers = listOf(
            "Sales Account" to "Sales Accounts",
            "Purchase Account" to "Purchase Accounts",
            "CGST" to "Duties & Taxes",
            "SGST" to "Duties & Taxes",
            "IGST" to "Duties & Taxes",
            "Cash" to "Cash-in-Hand",
            "Bank Account" to "Bank Accounts",
            "Round Off" to "Indirect Expenses",
            "Discount Allowed" to "Indirect Expenses"
        )

        // Fixed ledgers are written before any party or voucher, so every ledger name a voucher
        // below uses by literal text already has a master in the same file.
        for ((name, parent) in standardLedgers) {
            sb.append("        <TALLYMESSAGE xmlns:UDF=\"TallyUDF\">\n")
            sb.append("          <LEDGER NAME=\"").append(escapeXml(name)).append("\" ACTION=\"Create\">\n")
            sb.append("            <NAME>").append(escapeXml(name)).append("</NAME>\n")
            sb.append("            <PARENT>").append(escapeXml(parent)).append("</PARENT>\n")
            sb.append("            <OPENINGBALANCE>0</OPENINGBALANCE>\n")
            sb.append("          </LEDGER>\n")
            sb.append("        </TALLYMESSAGE>\n")
        }

        // 2. Write Customer Ledgers: the customers given, then each other name a bill carries (a
        // typed walk-in or supplier), so every party ledger a voucher names has its master.
        val usedCustomers = customers + invoices.map { inv ->
            Customer(
                id = inv.customerId,
                name = inv.customerName,
                phone = inv.customerPhone
            )
        }.distinctBy { it.name }.filter { party -> customers.none { it.name == party.name } }

        // Names are written as they stand, so a customer list with two entries of one name gives
        // two LEDGER blocks. Invoice parties are taken from cancelled bills too, because the
        // filter on status only applies to vouchers.
        for (cust in usedCustomers) {
            val name = cust.name.ifBlank { "Walk-in Customer" }
            // Cash already exists as a standard ledger; a party called Cash in any letter case is
            // skipped so it is not created again under Sundry Debtors.
            if (name.equals("Cash", ignoreCase = true)) continue

            sb.append("        <TALLYMESSAGE xmlns:UDF=\"TallyUDF\">\n")
            sb.append("          <LEDGER NAME=\"").append(escapeXml(name)).append("\" ACTION=\"Create\">\n")
            sb.append("            <NAME>").append(escapeXml(name)).append("</NAME>\n")
            sb.append("            <PARENT>Sundry Debtors</PARENT>\n")
            sb.append("            <OPENINGBALANCE>0</OPENINGBALANCE>\n")
            // Phone, GSTIN and address tags are written only when non-blank; parties taken from
            // invoices carry only an id, a name and a phone.
            if (cust.phone.isNotBlank()) {
                sb.append("            <LEDGERPHONE>").append(escapeXml(cust.phone)).append("</LEDGERPHONE>\n")
            }
            if (cust.gstin.isNotBlank()) {
                sb.append("            <PARTYGSTIN>").append(escapeXml(cust.gstin)).append("</PARTYGSTIN>\n")
            }
            if (cust.address.isNotBlank()) {
                sb.append("            <ADDRESS.LIST><ADDRESS>").append(escapeXml(cust.address)).append("</ADDRESS></ADDRESS.LIST>\n")
            }
            sb.append("          </LEDGER>\n")
            sb.append("        </TALLYMESSAGE>\n")
        }

        // 3. Write Invoices (Vouchers)
        for (inv in invoices) {
            // The match is exact and case-sensitive, so only the literal CANCELLED status is
            // dropped from the vouchers.
            if (inv.status == "CANCELLED") continue // Skip cancelled

            // PURCHASE_RETURN counts as both purchase and return, so it takes the purchase branch,
            // where isReturn flips every sign: a debit note debits the supplier and credits
            // Purchase Account and the input tax ledgers.
            val isPurchase = inv.type == "PURCHASE" || inv.type == "PURCHASE_RETURN"
            // RETURN and SALE_RETURN are treated alike; any other type, including unknown ones,
            // falls through to Sales with isReturn false.
            val isReturn = inv.type == "SALE_RETURN" || inv.type == "RETURN" || inv.type == "PURCHASE_RETURN"

            val tallyVchType = when (inv.type) {
                "PURCHASE" -> "Purchase"
                "PURCHASE_RETURN" -> "Debit Note"
                "SALE_RETURN", "RETURN" -> "Credit Note"
                else -> "Sales"
            }

            // Blank names and the walk-in cash label post to Cash when the payment mode is CASH in
            // any case, and to Bank Account for every other mode. Both are standard ledgers
            // written above.
            val partyName = if (inv.customerName.isNotBlank() && !inv.customerName.equals("Walk-in Cash Customer", ignoreCase = true)) {
                inv.customerName
            } else {
                if (inv.paymentMode.equals("CASH", ignoreCase = true)) "Cash" else "Bank Account"
            }

            val vchDate = formatTallyDate(inv.date)
            // A blank bill number becomes DL- plus the invoice id, so invoice 42 gets DL-42.
            val vchNumber = inv.billNumber.ifBlank { "DL-${inv.id}" }

            sb.append("        <TALLYMESSAGE xmlns:UDF=\"TallyUDF\">\n")
            sb.append("          <VOUCHER VCHTYPE=\"").append(tallyVchType).append("\" ACTION=\"Create\">\n")
            sb.append("            <DATE>").append(vchDate).append("</DATE>\n")
            sb.append("            <VOUCHERTYPENAME>").append(tallyVchType).append("</VOUCHERTYPENAME>\n")
            sb.append("            <VOUCHERNUMBER>").append(escapeXml(vchNumber)).append("</VOUCHERNUMBER>\n")
            sb.append("            <PARTYLEDGERNAME>").append(escapeXml(partyName)).append("</PARTYLEDGERNAME>\n")
            // The narration uses the raw customer name, so a blank name gives empty parentheses
            // even though the party ledger was switched to Cash or Bank Account.
            sb.append("            <NARRATION>Lotus POS Bill #").append(escapeXml(vchNumber)).append(" (").append(escapeXml(inv.customerName)).append(")</NARRATION>\n")

            // Uses subTotal minus discount when subTotal is positive, or else backs the value out
            // of the totals. For example, subTotal 1000 with discount 100 gives 900, while
            // subTotal 0 with grandTotal 1180 and tax 180 gives 1000. The value is clamped at zero
            // only where it is written.
            val taxableVal = if (inv.subTotal > 0) inv.subTotal - inv.discountAmount else inv.grandTotal - inv.taxAmount
            if (isPurchase) {
                // Debit Purchase Expense / Asset (Credit on Purchase Return), net of the discount
                sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                sb.append("              <LEDGERNAME>Purchase Account</LEDGERNAME>\n")
                // Across the voucher, a debit is written as ISDEEMEDPOSITIVE Yes with a minus sign
                // and a credit as No with no sign; isReturn swaps both parts together.
                sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "No" else "Yes").append("</ISDEEMEDPOSITIVE>\n")
                // Locale.US keeps a dot as the decimal mark whatever the machine locale. For a
                // purchase with taxable 1000, tax 180 and total 1180, the lines are -1000.00,
                // -90.00, -90.00 and 1180.00. These add to zero only when grandTotal equals the
                // taxable value plus tax.
                sb.append("              <AMOUNT>").append(if (isReturn) "" else "-").append(String.format(Locale.US, "%.2f", taxableVal.coerceAtLeast(0.0))).append("</AMOUNT>\n")
                sb.append("            </ALLLEDGERENTRIES.LIST>\n")

                // Debit input GST (Credit on Purchase Return), split evenly between CGST and SGST
                if (inv.taxAmount > 0.01) {
                    // The purchase branch ignores cgstAmount and sgstAmount and always splits
                    // taxAmount in half, so 180 tax gives 90.00 on each ledger.
                    val halfTax = inv.taxAmount / 2.0
                    sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                    sb.append("              <LEDGERNAME>CGST</LEDGERNAME>\n")
                    sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "No" else "Yes").append("</ISDEEMEDPOSITIVE>\n")
                    sb.append("              <AMOUNT>").append(if (isReturn) "" else "-").append(String.format(Locale.US, "%.2f", halfTax)).append("</AMOUNT>\n")
                    sb.append("            </ALLLEDGERENTRIES.LIST>\n")

                    sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                    sb.append("              <LEDGERNAME>SGST</LEDGERNAME>\n")
                    sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "No" else "Yes").append("</ISDEEMEDPOSITIVE>\n")
                    sb.append("              <AMOUNT>").append(if (isReturn) "" else "-").append(String.format(Locale.US, "%.2f", halfTax)).append("</AMOUNT>\n")
                    sb.append("            </ALLLEDGERENTRIES.LIST>\n")
                }

                // Credit Party (Debit on Purchase Return)
                sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                sb.append("              <LEDGERNAME>").append(escapeXml(partyName)).append("</LEDGERNAME>\n")
                sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "Yes" else "No").append("</ISDEEMEDPOSITIVE>\n")
                // The party carries the full grandTotal, balancing the purchase line and the two
                // tax lines above it.
                sb.append("              <AMOUNT>").append(if (isReturn) "-" else "").append(String.format(Locale.US, "%.2f", inv.grandTotal)).append("</AMOUNT>\n")
                sb.append("            </ALLLEDGERENTRIES.LIST>\n")

            } else {
                // Sales Voucher format
                // Party (Debit on normal Sale, Credit on Sale Return)
                sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                sb.append("              <LEDGERNAME>").append(escapeXml(partyName)).append("</LEDGERNAME>\n")
                sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "No" else "Yes").append("</ISDEEMEDPOSITIVE>\n")
                // For a sale of 1180 the party line is -1180.00 (a debit), and it is balanced by
                // the Sales Account and tax credits below. On a credit note every one of these
                // signs is flipped.
                sb.append("              <AMOUNT>").append(if (isReturn) "" else "-").append(String.format(Locale.US, "%.2f", inv.grandTotal)).append("</AMOUNT>\n")
                sb.append("            </ALLLEDGERENTRIES.LIST>\n")

                // Sales Account (Credit on normal Sale, Debit on Sales Return)
                sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                sb.append("              <LEDGERNAME>Sales Account</LEDGERNAME>\n")
                sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "Yes" else "No").append("</ISDEEMEDPOSITIVE>\n")
                sb.append("              <AMOUNT>").append(if (isReturn) "-" else "").append(String.format(Locale.US, "%.2f", taxableVal.coerceAtLeast(0.0))).append("</AMOUNT>\n")
                sb.append("            </ALLLEDGERENTRIES.LIST>\n")

                // Tax Ledgers
                if (inv.cgstAmount > 0.001 || inv.taxAmount > 0.001) {
                    // Each half falls back on its own: a stored cgstAmount of 90 with no
                    // sgstAmount and taxAmount 180 gives CGST 90 and SGST 180/2 = 90.
                    val cgst = if (inv.cgstAmount > 0) inv.cgstAmount else inv.taxAmount / 2.0
                    val sgst = if (inv.sgstAmount > 0) inv.sgstAmount else inv.taxAmount / 2.0

                    sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                    sb.append("              <LEDGERNAME>CGST</LEDGERNAME>\n")
                    sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "Yes" else "No").append("</ISDEEMEDPOSITIVE>\n")
                    sb.append("              <AMOUNT>").append(if (isReturn) "-" else "").append(String.format(Locale.US, "%.2f", cgst)).append("</AMOUNT>\n")
                    sb.append("            </ALLLEDGERENTRIES.LIST>\n")

                    sb.append("            <ALLLEDGERENTRIES.LIST>\n")
                    sb.append("              <LEDGERNAME>SGST</LEDGERNAME>\n")
                    sb.append("              <ISDEEMEDPOSITIVE>").append(if (isReturn) "Yes" else "No").append("</ISDEEMEDPOSITIVE>\n")
                    sb.append("              <AMOUNT>").append(if (isReturn) "-" else "").append(String.format(Locale.US, "%.2f", sgst)).append("</AMOUNT>\n")
                    sb.append("            </ALLLEDGERENTRIES.LIST>\n")
                }
            }

            sb.append("          </VOUCHER>\n")
            sb.append("        </TALLYMESSAGE>\n")
        }

        sb.append("      </REQUESTDATA>\n")
        sb.append("    </IMPORTDATA>\n")
        sb.append("  </BODY>\n")
        sb.append("</ENVELOPE>\n")

        return sb.toString()
    }

    fun buildSalesRegisterCsv(
        invoices: List<Invoice>,
        itemsMap: Map<Int, List<InvoiceItem>>
    ): String {
        // The leading byte order mark lets spreadsheet programs read the file as UTF-8 instead of
        // guessing a local code page.
        val sb = StringBuilder(16384)
        // UTF-8 BOM
        sb.append('\ufeff')
        sb.append("Invoice No,Date,Voucher Type,Customer Name,Phone,Taxable Value (Rs),CGST (Rs),SGST (Rs),Total Tax (Rs),Discount (Rs),Grand Total (Rs),Paid (Rs),Balance Due (Rs),Payment Mode,Status,Items Detail\n")

        for (inv in invoices) {
            // Every type other than the two purchase types is listed, so returns and cancelled
            // bills appear here, told apart by the Voucher Type and Status columns.
            if (inv.type == "PURCHASE" || inv.type == "PURCHASE_RETURN") continue

            // Unlike the XML voucher, there is no fallback to grandTotal minus tax here, so a bill
            // with subTotal 0 shows 0.00 taxable value while its voucher shows grandTotal minus
            // tax.
            val taxable = (inv.subTotal - inv.discountAmount).coerceAtLeast(0.0)
            val cgst = if (inv.cgstAmount > 0) inv.cgstAmount else inv.taxAmount / 2.0
            val sgst = if (inv.sgstAmount > 0) inv.sgstAmount else inv.taxAmount / 2.0

            // Items are joined as Name (Qty: 2); Other (Qty: 1). An invoice id missing from
            // itemsMap gives an empty cell.
            val items = itemsMap[inv.id]?.joinToString("; ") { "${it.productName} (Qty: ${it.quantity})" } ?: ""

            sb.append(escapeCsv(inv.billNumber)).append(",")
            sb.append(escapeCsv(formatDateDisplay(inv.date))).append(",")
            sb.append(escapeCsv(inv.type)).append(",")
            sb.append(escapeCsv(inv.customerName.ifBlank { "Walk-in Customer" })).append(",")
            sb.append(escapeCsv(inv.customerPhone)).append(",")
            // Numbers are written without escapeCsv because %.2f with Locale.US never produces a
            // comma or a quote.
            sb.append(String.format(Locale.US, "%.2f", taxable)).append(",")
            sb.append(String.format(Locale.US, "%.2f", cgst)).append(",")
            sb.append(String.format(Locale.US, "%.2f", sgst)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.taxAmount)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.discountAmount)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.grandTotal)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.amountPaid)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.balanceDue)).append(",")
            sb.append(escapeCsv(inv.paymentMode)).append(",")
            sb.append(escapeCsv(inv.status)).append(",")
            // The items cell is escaped as a whole, so a product name that holds a comma or a
            // quote keeps the row's column count intact.
            sb.append(escapeCsv(items)).append("\n")
        }

        return sb.toString()
    }

    fun buildPurchaseRegisterCsv(
        invoices: List<Invoice>,
        itemsMap: Map<Int, List<InvoiceItem>>
    ): String {
        val sb = StringBuilder(8192)
        // Same byte order mark as the sales register, for the same reason.
        sb.append('\ufeff')
        sb.append("Bill No,Date,Voucher Type,Supplier / Party Name,Phone,Taxable Value (Rs),Tax Amount (Rs),Total Bill (Rs),Payment Mode,Status,Items Detail\n")

        for (inv in invoices) {
            // Keeps only the two purchase types, so this register and the sales register together
            // cover every invoice once.
            if (inv.type != "PURCHASE" && inv.type != "PURCHASE_RETURN") continue

            val items = itemsMap[inv.id]?.joinToString("; ") { "${it.productName} (Qty: ${it.quantity})" } ?: ""

            sb.append(escapeCsv(inv.billNumber)).append(",")
            sb.append(escapeCsv(formatDateDisplay(inv.date))).append(",")
            sb.append(escapeCsv(inv.type)).append(",")
            sb.append(escapeCsv(inv.customerName.ifBlank { "Supplier" })).append(",")
            sb.append(escapeCsv(inv.customerPhone)).append(",")
            // The taxable column here is the raw subTotal with no discount taken off, unlike the
            // sales register and the vouchers.
            sb.append(String.format(Locale.US, "%.2f", inv.subTotal)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.taxAmount)).append(",")
            sb.append(String.format(Locale.US, "%.2f", inv.grandTotal)).append(",")
            sb.append(escapeCsv(inv.paymentMode)).append(",")
            sb.append(escapeCsv(inv.status)).append(",")
            sb.append(escapeCsv(items)).append("\n")
        }

        return sb.toString()
    }

    fun buildDebtorsAgingCsv(items: List<com.fendedor.desktop.data.model.CustomerAgingReportItem>): String {
        val sb = StringBuilder(8192)
        sb.append('\ufeff')
        sb.append("Customer Name,Phone,Address,GSTIN,Total Due (Rs),Oldest Bill Date,Days Overdue,Aging Category,Risk Status,Last Payment Date\n")

        for (item in items) {
            // A null, zero or negative last payment date shows the fixed placeholder text instead
            // of a date.
            val lastPayStr = item.lastPaymentDate?.takeIf { it > 0L }?.let { formatDateDisplay(it) } ?: "None / No Jama"
            // This when has no else branch, so adding a new AgingBracket value makes this line
            // fail to compile until a text is given for it.
            val riskText = when (item.overdueBracket) {
                AgingBracket.SAFE -> "Safe (Surakshit)"
                AgingBracket.MODERATE -> "Reminder Due"
                AgingBracket.HIGH_RISK -> "High Risk"
                AgingBracket.CRITICAL -> "CRITICAL OVERDUE"
            }

            sb.append(escapeCsv(item.customer.name)).append(",")
            sb.append(escapeCsv(item.customer.phone)).append(",")
            sb.append(escapeCsv(item.customer.address)).append(",")
            sb.append(escapeCsv(item.customer.gstin)).append(",")
            sb.append(String.format(Locale.US, "%.2f", item.totalDue)).append(",")
            // oldestPendingDate is formatted as given; a zero value prints as the epoch date in
            // the JVM default time zone.
            sb.append(escapeCsv(formatDateDisplay(item.oldestPendingDate))).append(",")
            // daysOverdue is appended without escaping, since it is written as a plain number.
            sb.append(item.daysOverdue).append(",")
            sb.append(escapeCsv(item.overdueBracket.label)).append(",")
            sb.append(escapeCsv(riskText)).append(",")
            sb.append(escapeCsv(lastPayStr)).append("\n")
        }

        return sb.toString()
    }

    fun exportCompleteCaPackageZip(
        targetZipFile: File,
        companyName: String,
        invoices: List<Invoice>,
        itemsMap: Map<Int, List<InvoiceItem>>,
        customers: List<Customer>,
        agingItems: List<com.fendedor.desktop.data.model.CustomerAgingReportItem>
    ) {
        // All four outputs are built in memory before the file is opened, so an exception in any
        // builder leaves an existing target file untouched.
        val tallyXml = buildTallyXml(companyName, invoices, itemsMap, customers)
        val salesCsv = buildSalesRegisterCsv(invoices, itemsMap)
        val purchaseCsv = buildPurchaseRegisterCsv(invoices, itemsMap)
        val agingCsv = buildDebtorsAgingCsv(agingItems)

        // FileOutputStream truncates an existing file. The use block closes the ZipOutputStream,
        // which writes the zip's central directory; without that close, the archive cannot be
        // read.
        ZipOutputStream(FileOutputStream(targetZipFile)).use { zos ->
            // Entry 1: Tally XML
            addEntry(zos, "Tally_Prime_Import_Data.xml", tallyXml)
            // Entry 2: Sales Register
            addEntry(zos, "CA_Sales_Register.csv", salesCsv)
            // Entry 3: Purchase Register
            addEntry(zos, "CA_Purchase_Register.csv", purchaseCsv)
            // Entry 4: Aging Analysis
            addEntry(zos, "Debtors_Aging_Analysis.csv", agingCsv)
        }
    }

    /**
     * Writes one complete entry. putNextEntry must come before the write, and closeEntry ends the
     * entry's data, so the next entry starts cleanly.
     */
    private fun addEntry(zos: ZipOutputStream, name: String, content: String) {
        val entry = ZipEntry(name)
        zos.putNextEntry(entry)
        // Bytes are encoded as UTF-8 to match the XML declaration's encoding and the byte order
        // mark at the start of each CSV.
        zos.write(content.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }
}
