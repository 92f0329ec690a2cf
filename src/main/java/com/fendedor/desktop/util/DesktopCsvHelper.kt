/*
 * Writes and reads plain comma-separated files for products, customers and business expenses. Each
 * entity has three pieces: a sample generator, an exporter and a parser. They share one header
 * constant, so files written here can be read back by the matching parser. Writers turn commas
 * inside text fields into spaces because nothing is quoted. Parsers split every line on commas,
 * drop a first line that looks like a header, skip blank lines and fill missing or unreadable
 * columns with defaults. Parsed records carry id 0 and the shopId passed in by the caller.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Product
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DesktopCsvHelper {

    /**
     * Column order in each header must match the order the exporter writes and the index the
     * parser reads, since parsing is purely positional.
     */
    private const val PRODUCT_CSV_HEADER = "Product Name,Selling Rate,Purchase Price,Current Stock,Tax %,HSN Code,Unit,Category"
    private const val SERVICE_CSV_HEADER = "Service Name,Rate,Category,SAC Code,Hourly Rate,Daily Rate,Estimated Time,Duration Unit,Assigned Staff,Notes,Tax %,With GST"
    private const val CUSTOMER_CSV_HEADER = "Customer Name,Phone Number,Address,GSTIN,Opening Balance,Email"
    private const val EXPENSE_CSV_HEADER = "Date (dd/MM/yyyy),Title,Category,Amount,Notes"

    fun showSaveFileDialog(defaultName: String, title: String = "Save File"): File? {
        return DesktopFilePicker.chooseSaveCsvFile(defaultName, title)
    }

    /** Rupee amount with two decimals and a dot separator, e.g. "₹1234.50". */
    fun formatCurrency(amount: Double): String = "₹" + String.format(Locale.US, "%.2f", amount)

    fun showOpenFileDialog(title: String = "Select CSV File to Import"): File? {
        return DesktopFilePicker.chooseOpenCsvFile(title)
    }

    // ==========================================
    // PRODUCTS
    // ==========================================

    fun generateSampleProductCsv(targetFile: File) {
        // FileOutputStream overwrites any existing file, and UTF-8 is fixed so non-ASCII text does
        // not depend on the platform default charset.
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(PRODUCT_CSV_HEADER)
            pw.println("Milk 1L Packet,60.0,52.0,50.0,0.0,0401,packet,Dairy")
            pw.println("Basmati Rice 5kg,350.0,300.0,20.0,5.0,1006,bag,Grocery")
            pw.println("Sunflower Oil 1L,140.0,120.0,30.0,5.0,1512,bottle,Grocery")
            pw.println("Sugar 1kg,44.0,38.0,100.0,5.0,1701,kg,Grocery")
            pw.println("Tata Salt 1kg,28.0,22.0,40.0,0.0,2501,packet,Grocery")
            pw.flush()
        }
    }

    /**
     * Text fields have commas swapped for spaces, so "Rice, Basmati" is written as "Rice  Basmati"
     * and stays one column. Numbers are written through Double's toString, e.g. 60.0, which never
     * contains a comma.
     */
    fun exportProductsToCsv(products: List<Product>, targetFile: File) {
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(PRODUCT_CSV_HEADER)
            products.forEach { prod ->
                val cleanName = prod.name.replace(",", " ")
                val cleanCat = prod.category.replace(",", " ")
                val cleanHsn = prod.hsnCode.replace(",", " ")
                val cleanUnit = prod.unit.replace(",", " ")
                pw.println("${cleanName},${prod.rate},${prod.purchasePrice},${prod.currentStock},${prod.taxPercentage},${cleanHsn},${cleanUnit},${cleanCat}")
            }
            pw.flush()
        }
    }

    /**
     * An empty file returns an empty list. The early return leaves the inline useLines block,
     * which still closes the reader.
     */
    fun parseProductsFromCsv(file: File, shopId: Int): List<Product> {
        val list = mutableListOf<Product>()
        file.useLines { lines ->
            val iterator = lines.iterator()
            if (!iterator.hasNext()) return emptyList()
            
            // Check if first line is header
            val firstLine = iterator.next()
            // The header test is a case-insensitive substring match on the whole first line. The
            // exported header contains both words, so it is recognised and never parsed as a
            // product.
            val isHeader = firstLine.contains("Product Name", ignoreCase = true) || firstLine.contains("Rate", ignoreCase = true)
            if (!isHeader && firstLine.isNotBlank()) {
                parseProductLine(firstLine, shopId)?.let { list.add(it) }
            }

            while (iterator.hasNext()) {
                val line = iterator.next()
                if (line.isNotBlank()) {
                    parseProductLine(line, shopId)?.let { list.add(it) }
                }
            }
        }
        return list
    }

    private fun parseProductLine(line: String, shopId: Int): Product? {
        // Splitting happens on every comma with no quote handling. "Sugar 1kg,44.0,38.0" gives
        // three tokens, and the missing columns fall back to the defaults below.
        val tokens = line.split(",").map { it.trim() }
        // A row whose first column is blank yields null, and the caller skips it.
        if (tokens.isEmpty() || tokens[0].isBlank()) return null
        
        val name = tokens[0]
        // Unparseable numbers become 0.0 rather than rejecting the row, e.g. "abc" as a rate gives
        // a product priced at 0.0.
        val rate = tokens.getOrNull(1)?.toDoubleOrNull() ?: 0.0
        val purchasePrice = tokens.getOrNull(2)?.toDoubleOrNull() ?: 0.0
        val stock = tokens.getOrNull(3)?.toDoubleOrNull() ?: 0.0
        val tax = tokens.getOrNull(4)?.toDoubleOrNull() ?: 0.0
        val hsn = tokens.getOrNull(5) ?: ""
        // Unit defaults to "piece" both when the column is missing and when it is blank. Category
        // gets "General" only when the column is missing, so a blank category stays blank.
        val unit = tokens.getOrNull(6)?.ifBlank { "piece" } ?: "piece"
        val category = tokens.getOrNull(7) ?: "General"

        // id 0 marks a new record, and type is always "PRODUCT" for imported rows.
        return Product(
            id = 0,
            name = name,
            rate = rate,
            purchasePrice = purchasePrice,
            currentStock = stock,
            taxPercentage = tax,
            hsnCode = hsn,
            unit = unit,
            type = "PRODUCT",
            category = category,
            shopId = shopId
        )
    }

    // ==========================================
    // CUSTOMERS
    // ==========================================

    fun generateSampleCustomerCsv(targetFile: File) {
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(CUSTOMER_CSV_HEADER)
            pw.println("Rahul Sharma,9876543210,Main Market Jaipur,08ABCDE1234F1Z5,500.0,rahul@example.com")
            pw.println("Pooja Enterprises,9823456780,Station Road Kota,,0.0,pooja@example.com")
            pw.println("Manoj Kirana Store,9123456789,Civil Lines Ajmer,08XYZAB5678C1Z2,-250.0,manoj@example.com")
            pw.flush()
        }
    }

    /**
     * The customer's khataBalance goes into the Opening Balance column, which the parser reads
     * back from index 4.
     */
    fun exportCustomersToCsv(customers: List<Customer>, targetFile: File) {
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(CUSTOMER_CSV_HEADER)
            customers.forEach { c ->
                val cleanName = c.name.replace(",", " ")
                val cleanPhone = c.phone.replace(",", " ")
                val cleanAddr = c.address.replace(",", " ")
                val cleanGstin = c.gstin.replace(",", " ")
                val cleanEmail = c.email.replace(",", " ")
                pw.println("${cleanName},${cleanPhone},${cleanAddr},${cleanGstin},${c.khataBalance},${cleanEmail}")
            }
            pw.flush()
        }
    }

    fun parseCustomersFromCsv(file: File, shopId: Int): List<Customer> {
        val list = mutableListOf<Customer>()
        file.useLines { lines ->
            val iterator = lines.iterator()
            if (!iterator.hasNext()) return emptyList()
            
            val firstLine = iterator.next()
            // A first line containing "Customer Name" or "Phone" in any case is treated as the
            // header and dropped.
            val isHeader = firstLine.contains("Customer Name", ignoreCase = true) || firstLine.contains("Phone", ignoreCase = true)
            if (!isHeader && firstLine.isNotBlank()) {
                parseCustomerLine(firstLine, shopId)?.let { list.add(it) }
            }

            while (iterator.hasNext()) {
                val line = iterator.next()
                if (line.isNotBlank()) {
                    parseCustomerLine(line, shopId)?.let { list.add(it) }
                }
            }
        }
        return list
    }

    private fun parseCustomerLine(line: String, shopId: Int): Customer? {
        val tokens = line.split(",").map { it.trim() }
        if (tokens.isEmpty() || tokens[0].isBlank()) return null

        // Missing text columns become empty strings and a missing or non-numeric balance becomes
        // 0.0. Negative balances such as -250.0 parse as given.
        return Customer(
            id = 0,
            name = tokens[0],
            phone = tokens.getOrNull(1) ?: "",
            address = tokens.getOrNull(2) ?: "",
            gstin = tokens.getOrNull(3) ?: "",
            khataBalance = tokens.getOrNull(4)?.toDoubleOrNull() ?: 0.0,
            email = tokens.getOrNull(5) ?: "",
            shopId = shopId
        )
    }

    // ==========================================
    // EXPENSES
    // ==========================================

    fun generateSampleExpenseCsv(targetFile: File) {
        // The pattern matches the expense header and the parser, so a generated sample imports
        // with today's date on every row.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val todayStr = sdf.format(Date())
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(EXPENSE_CSV_HEADER)
            pw.println("$todayStr,Shop Rent for Month,Rent,15000.0,Paid via UPI")
            pw.println("$todayStr,Staff Salary - Suresh,Salary,12000.0,Paid in Cash")
            pw.println("$todayStr,Electricity Bill,Electricity,2850.0,Online NetBanking")
            pw.println("$todayStr,Tea & Refreshment for Shop,Refreshment,350.0,Cash counter")
            pw.flush()
        }
    }

    fun exportExpensesToCsv(expenses: List<BusinessExpense>, targetFile: File) {
        // exp.date is formatted as epoch milliseconds in the default time zone. The time of day is
        // dropped, so a re-imported expense lands at midnight of the same day.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        PrintWriter(OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8)).use { pw ->
            pw.println(EXPENSE_CSV_HEADER)
            expenses.forEach { exp ->
                val dateStr = sdf.format(Date(exp.date))
                val cleanTitle = exp.title.replace(",", " ")
                val cleanCat = exp.category.replace(",", " ")
                val cleanNotes = exp.notes.replace(",", " ")
                pw.println("$dateStr,${cleanTitle},${cleanCat},${exp.amount},${cleanNotes}")
            }
            pw.flush()
        }
    }

    fun parseExpensesFromCsv(file: File, shopId: Int): List<BusinessExpense> {
        val list = mutableListOf<BusinessExpense>()
        // One formatter is created per import and passed to every line, so all rows parse with the
        // same pattern and locale.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        file.useLines { lines ->
            val iterator = lines.iterator()
            if (!iterator.hasNext()) return emptyList()
            
            val firstLine = iterator.next()
            // A first line containing "Title" or "Amount" in any case is treated as the header and
            // dropped.
            val isHeader = firstLine.contains("Title", ignoreCase = true) || firstLine.contains("Amount", ignoreCase = true)
            if (!isHeader && firstLine.isNotBlank()) {
                parseExpenseLine(firstLine, shopId, sdf)?.let { list.add(it) }
            }

            while (iterator.hasNext()) {
                val line = iterator.next()
                if (line.isNotBlank()) {
                    parseExpenseLine(line, shopId, sdf)?.let { list.add(it) }
                }
            }
        }
        return list
    }

    private fun parseExpenseLine(line: String, shopId: Int, sdf: SimpleDateFormat): BusinessExpense? {
        val tokens = line.split(",").map { it.trim() }
        if (tokens.isEmpty() || tokens[0].isBlank()) return null

        // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next month
        // instead of failing. Text that cannot be parsed at all falls back to the current time.
        val dateParsed = try {
            sdf.parse(tokens[0])?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }

        // Blank or missing title and category fall back to "General Expense" and "General".
        val title = tokens.getOrNull(1)?.ifBlank { "General Expense" } ?: "General Expense"
        val category = tokens.getOrNull(2)?.ifBlank { "General" } ?: "General"
        val amount = tokens.getOrNull(3)?.toDoubleOrNull() ?: 0.0
        val notes = tokens.getOrNull(4) ?: ""

        // Unlike products and customers, an expense row with an amount that is zero, negative or
        // unparseable is rejected entirely.
        if (amount <= 0.0) return null

        return BusinessExpense(
            id = 0,
            shopId = shopId,
            title = title,
            category = category,
            amount = amount,
            date = dateParsed,
            notes = notes
        )
    }
}
