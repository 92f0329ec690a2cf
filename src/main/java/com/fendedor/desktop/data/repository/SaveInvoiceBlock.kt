/*
 * Records one invoice in a single JDBC transaction. It picks a bill number, works out discount,
 * tax and totals, and inserts the header row. It then resolves the new row's id and uses it to
 * batch the item rows and stock changes. When a customer is linked, it also writes a khata
 * transaction and, on credit, adjusts the customer's balance. After committing, it returns an
 * Invoice built from the same local values. Any exception rolls the whole save back and is
 * rethrown, and the finally block restores auto-commit before `use` closes the connection.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import java.sql.Statement
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input for one save; the work happens only when the instance is invoked.
 */
internal class SaveInvoiceBlock(
    private val customBillNumber: String,
    private val repository: DesktopRepository,
    private val shopId: Int,
    private val invoiceType: String,
    private val cartItems: List<CartItem>,
    private val discountType: String,
    private val discountValue: Double,
    private val customDate: Long?,
    private val paymentMode: String,
    private val customerId: Int,
    private val customerName: String,
    private val customerPhone: String,
    private val staffName: String,
    private val termsNotes: String
) {
    suspend operator fun invoke(scope: CoroutineScope): Invoice {
        return DesktopDatabase.getConnection().use { conn ->
            conn.autoCommit = false
            try {
                val billNumber = if (customBillNumber.isNotBlank()) {
                    // A non-blank custom number is trimmed and uppercased, so " inv-7 " becomes
                    // "INV-7"; a blank one falls through to the repository's generated number for
                    // this shop and type.
                    customBillNumber.trim().uppercase()
                } else {
                    repository.generateNextBillNumber(shopId, invoiceType)
                }
                
                val profile = repository.getBusinessProfile(shopId)
                // GST counts as enabled if either profile flag is set; otherwise tax is zeroed on
                // the header and on every item row.
                val isGstEnabled = profile.showGstColumn || profile.showGstSplit
                
                val subTotal = cartItems.sumOf { it.subTotal }
                // Only "PERCENTAGE" is read as a percent, so a subtotal of 1000 with value 10
                // gives a discount of 100. Any other discountType uses discountValue as a flat
                // amount.
                val discountAmt = if (discountType == "PERCENTAGE") {
                    subTotal * (discountValue / 100.0)
                } else {
                    discountValue
                }
                val taxAmt = if (isGstEnabled) cartItems.sumOf { it.taxAmount } else 0.0
                // The tax is split evenly, so 180 of tax becomes 90 CGST and 90 SGST.
                val cgst = taxAmt / 2.0
                val sgst = taxAmt / 2.0
                // For example, 1000 - 100 + 180 = 1080. A discount larger than subtotal plus tax
                // is clamped to 0 rather than going negative.
                val grandTotal = maxOf(0.0, subTotal - discountAmt + taxAmt)
                // With no custom date, the invoice is stamped with the current epoch milliseconds.
                val invDate = customDate ?: System.currentTimeMillis()
                
                val isCredit = paymentMode == "CREDIT"
                // Only the exact mode "CREDIT" leaves the invoice unpaid; every other mode is
                // recorded as fully paid with nothing due.
                val paidAmount = if (isCredit) 0.0 else grandTotal
                val dueAmount = if (isCredit) grandTotal else 0.0
                val paymentStatus = if (isCredit) "UNPAID" else "PAID"
                
                // 1. Insert Invoice header
                val sqlInvoice = """
                    INSERT INTO Invoice (
                        shopId, billNumber, customerId, customerName, customerPhone, date, subTotal, 
                        discountType, discountValue, discountAmount, taxPercentage, taxAmount, 
                        cgstAmount, sgstAmount, grandTotal, amountPaid, balanceDue, paymentMode, status, type, staffName, termsNotes
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """.trimIndent()
                
                // Generated keys are requested so the new invoice id can be read back for the item
                // and khata rows.
                val invStmt = conn.prepareStatement(sqlInvoice, Statement.RETURN_GENERATED_KEYS)
                invStmt.setInt(1, shopId)
                invStmt.setString(2, billNumber)
                invStmt.setInt(3, customerId)
                invStmt.setString(4, customerName)
                invStmt.setString(5, customerPhone)
                invStmt.setLong(6, invDate)
                invStmt.setDouble(7, subTotal)
                invStmt.setString(8, discountType)
                invStmt.setDouble(9, discountValue)
                invStmt.setDouble(10, discountAmt)
                // Stores an effective tax rate over the subtotal, so 180 on 1000 gives 18. A zero
                // subtotal stores 0 instead of dividing by zero.
                invStmt.setDouble(11, if (subTotal > 0) (taxAmt / subTotal * 100) else 0.0)
                invStmt.setDouble(12, taxAmt)
                invStmt.setDouble(13, cgst)
                invStmt.setDouble(14, sgst)
                invStmt.setDouble(15, grandTotal)
                invStmt.setDouble(16, paidAmount)
                invStmt.setDouble(17, dueAmount)
                invStmt.setString(18, paymentMode)
                invStmt.setString(19, paymentStatus)
                invStmt.setString(20, invoiceType)
                invStmt.setString(21, staffName)
                invStmt.setString(22, termsNotes)
                invStmt.executeUpdate()
                
                // The id is tried three ways in turn: the driver's generated keys, then SQLite's
                // last_insert_rowid, then a lookup by bill number. Errors in each attempt are
                // swallowed and leave the id at 0 for the next attempt.
                var generatedInvId = 0
                try {
                    val rs = invStmt.generatedKeys
                    if (rs != null && rs.next()) {
                        generatedInvId = rs.getInt(1)
                    }
                } catch (e: Exception) {
                    // Ignore
                }
                if (generatedInvId <= 0) {
                    try {
                        // last_insert_rowid is scoped to the connection, so it must run on this
                        // same connection right after the insert.
                        conn.createStatement().use { stmt ->
                            val rsRowId = stmt.executeQuery("SELECT last_insert_rowid();")
                            if (rsRowId.next()) {
                                generatedInvId = rsRowId.getInt(1)
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
                if (generatedInvId <= 0) {
                    try {
                        // If a shop repeats a bill number, ordering by id descending picks the
                        // newest row, which is the one just inserted.
                        conn.prepareStatement("SELECT id FROM Invoice WHERE billNumber = ? AND shopId = ? ORDER BY id DESC LIMIT 1").use { stmt ->
                            stmt.setString(1, billNumber)
                            stmt.setInt(2, shopId)
                            val rsFall = stmt.executeQuery()
                            if (rsFall.next()) {
                                generatedInvId = rsFall.getInt(1)
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
                val invId = generatedInvId
                // Throwing here lands in the catch below, which rolls back the header so no
                // invoice is left without items.
                if (invId <= 0) {
                    throw IllegalStateException("Failed to locate generated invoice ID for bill #$billNumber")
                }

                
                // 2. Insert InvoiceItems
                val sqlItem = """
                    INSERT INTO InvoiceItem (
                        invoiceId, shopId, productId, productName, quantity, rate, taxPercentage, taxAmount, totalPrice, hsnCode, sku, unit, itemType
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """.trimIndent()
                
                val itemStmt = conn.prepareStatement(sqlItem)
                
                // 3. Update Product Stock
                val sqlStock = if (invoiceType == "PURCHASE" || invoiceType == "SALE_RETURN" || invoiceType == "RETURN" || invoiceType == "SALES_RET") {
                    "UPDATE Product SET currentStock = COALESCE(currentStock, 0.0) + ? WHERE id = ?;"
                } else {
                    "UPDATE Product SET currentStock = MAX(0.0, COALESCE(currentStock, 0.0) - ?) WHERE id = ?;"
                }
                // PURCHASE and the three return spellings add the quantity to stock; every other
                // type subtracts it. A null stock is read as 0, and subtraction is floored at 0,
                // so selling 5 against a stock of 3 leaves 0.
                val stockStmt = conn.prepareStatement(sqlStock)
                
                for (item in cartItems) {
                    // With GST off, item tax is zeroed, so the stored line total is just the
                    // taxable amount.
                    val itemTaxAmt = if (isGstEnabled) item.taxAmount else 0.0
                    val itemTaxPerc = if (isGstEnabled) item.taxPercentage else 0.0
                    val itemTotal = item.taxableAmount + itemTaxAmt
                    
                    itemStmt.setInt(1, invId)
                    itemStmt.setInt(2, shopId)
                    itemStmt.setInt(3, item.product.id)
                    itemStmt.setString(4, item.product.name)
                    itemStmt.setDouble(5, item.quantity)
                    itemStmt.setDouble(6, item.customRate)
                    itemStmt.setDouble(7, itemTaxPerc)
                    itemStmt.setDouble(8, itemTaxAmt)
                    itemStmt.setDouble(9, itemTotal)
                    // The HSN code is stored when present; otherwise the SAC code fills the same
                    // column.
                    itemStmt.setString(10, if (item.product.hsnCode.isNotBlank()) item.product.hsnCode else item.product.sacCode)
                    itemStmt.setString(11, item.product.sku)
                    itemStmt.setString(12, item.product.unit)
                    itemStmt.setString(13, item.product.type)
                    itemStmt.addBatch()
                    
                    // Update product stock in batches
                    if (item.product.id > 0 && !item.product.type.equals("SERVICE", ignoreCase = true)) {
                        // Only items with a positive product id whose type is not SERVICE
                        // (case-insensitive) get a stock row, so services and ad-hoc lines leave
                        // stock alone.
                        stockStmt.setDouble(1, item.quantity)
                        stockStmt.setInt(2, item.product.id)
                        stockStmt.addBatch()
                    }
                }
                
                // Both batches run once after the loop; an empty cart inserts no items and changes
                // no stock.
                itemStmt.executeBatch()
                stockStmt.executeBatch()
                
                // 4. Update Customer Khata Balance & Add Khata Transaction if a customer is linked
                if (customerId > 0) {
                    // BILL and PURCHASE_RETURN are the types that raise what the customer owes;
                    // every other type lowers it.
                    val isDebitToCustomer = invoiceType == "BILL" || invoiceType == "PURCHASE_RETURN"
                    
                    // On credit, a debit type is logged as UDHAAR and anything else as JAMA. When
                    // paid, a return type is logged as RETURN and anything else as INVOICE.
                    val khataTxType = if (isCredit) {
                        if (isDebitToCustomer) "UDHAAR" else "JAMA"
                    } else {
                        if (invoiceType == "SALE_RETURN" || invoiceType == "RETURN" || invoiceType == "SALES_RET") "RETURN" else "INVOICE"
                    }
                    
                    // Unknown types fall to the sale wording. Credit notes for returns append the
                    // terms in brackets only when the terms are not blank.
                    val khataDesc = when (invoiceType) {
                        "PURCHASE" -> if (isCredit) "Bill #$billNumber Purchase from Vendor (Credit)" else "Bill #$billNumber Purchase (Paid - $paymentMode)"
                        "PURCHASE_RETURN" -> if (isCredit) "Debit Note #$billNumber (Purchase Return)${if (termsNotes.isNotBlank()) " [$termsNotes]" else ""}" else "Debit Note #$billNumber Return ($paymentMode)"
                        "SALE_RETURN", "RETURN", "SALES_RET" -> if (isCredit) "Credit Note #$billNumber (Sales Return)${if (termsNotes.isNotBlank()) " [$termsNotes]" else ""}" else "Credit Note #$billNumber Return (Refunded - $paymentMode)"
                        else -> if (isCredit) "Invoice #$billNumber Sale on Credit" else "Invoice #$billNumber Sale (Paid - $paymentMode)"
                    }
                    
                    val sqlKhataTx = """
                        INSERT INTO KhataTransaction (shopId, customerId, date, type, amount, description, invoiceId)
                        VALUES (?, ?, ?, ?, ?, ?, ?);
                    """.trimIndent()
                    // The khata row is written for every payment mode with the full grand total,
                    // and it is linked to the new invoice id.
                    val khataStmt = conn.prepareStatement(sqlKhataTx)
                    khataStmt.setInt(1, shopId)
                    khataStmt.setInt(2, customerId)
                    khataStmt.setLong(3, invDate)
                    khataStmt.setString(4, khataTxType)
                    khataStmt.setDouble(5, grandTotal)
                    khataStmt.setString(6, khataDesc)
                    khataStmt.setInt(7, invId)
                    khataStmt.executeUpdate()
                    
                    // Update khataBalance if credit transaction
                    if (isCredit) {
                        // Only credit moves the balance. A credit BILL of 1080 adds 1080, while a
                        // credit PURCHASE of 500 subtracts 500.
                        val delta = if (isDebitToCustomer) grandTotal else -grandTotal
                        conn.prepareStatement("UPDATE Customer SET khataBalance = khataBalance + ? WHERE id = ?").use { updStmt ->
                            updStmt.setDouble(1, delta)
                            updStmt.setInt(2, customerId)
                            updStmt.executeUpdate()
                        }
                    }
                }
                
                // Reached only after every insert and update succeeds.
                conn.commit()
                
                // The result is built from local values rather than read back from the database.
                // taxPercentage repeats the header formula, so both always match.
                Invoice(
                    id = invId,
                    shopId = shopId,
                    billNumber = billNumber,
                    customerId = customerId,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    date = invDate,
                    subTotal = subTotal,
                    discountType = discountType,
                    discountValue = discountValue,
                    discountAmount = discountAmt,
                    taxPercentage = if (subTotal > 0) (taxAmt / subTotal * 100) else 0.0,
                    taxAmount = taxAmt,
                    cgstAmount = cgst,
                    sgstAmount = sgst,
                    grandTotal = grandTotal,
                    amountPaid = paidAmount,
                    balanceDue = dueAmount,
                    paymentMode = paymentMode,
                    status = paymentStatus,
                    type = invoiceType,
                    staffName = staffName,
                    termsNotes = termsNotes
                )
            } catch (e: Exception) {
                // Undoes every statement run on this connection since auto-commit was turned off,
                // then rethrows so the caller sees the original error.
                conn.rollback()
                throw e
            } finally {
                // Runs on both success and failure, so the connection goes back to auto-commit
                // before it is closed.
                conn.autoCommit = true
            }
        }
    }
}
