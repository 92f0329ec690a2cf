/*
 * Checks the Tally XML built from invoices by matching its tags with regular expressions. One test
 * requires every party ledger named by a voucher to have a ledger master, including parties with
 * no customer record, with no duplicate master for a known customer. The other reads each
 * voucher's ledger amounts to check the signs and values of a discounted purchase and of a
 * purchase return.
 */
package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopCaTallyExporterTest {
    @Test
    fun `every party ledger a voucher names has its master, typed walk-ins and suppliers too`() {
        // The first invoice is linked to a listed customer by id; the second has no customer id;
        // the third is a purchase from a party with no record.
        val invoices = listOf(
            Invoice(id = 1, billNumber = "B1", customerId = 1, customerName = "Asha", grandTotal = 100.0),
            Invoice(id = 2, billNumber = "B2", customerName = "Ravi Walkin", grandTotal = 50.0),
            Invoice(id = 3, billNumber = "P1", customerName = "Gupta Traders", type = "PURCHASE", grandTotal = 80.0)
        )
        val xml = DesktopCaTallyExporter.buildTallyXml("Shop", invoices, emptyMap(), listOf(Customer(id = 1, name = "Asha")))
        // Party names used by the vouchers, as a set.
        val parties = Regex("<PARTYLEDGERNAME>(.*?)</PARTYLEDGERNAME>").findAll(xml).map { it.groupValues[1] }.toSet()
        // Ledger master names are kept as a list so duplicates can be counted.
        val masters = Regex("<LEDGER NAME=\"(.*?)\"").findAll(xml).map { it.groupValues[1] }.toList()
        assertEquals(setOf("Asha", "Ravi Walkin", "Gupta Traders"), parties)
        assertTrue(masters.containsAll(parties), masters.toString())
        // A listed customer who also appears on a voucher still gets exactly one master.
        assertEquals(1, masters.count { it == "Asha" })
    }

    @Test
    fun `a debit note posts against a purchase and a discounted purchase balances`() {
        // Purchase: 100 less the 10 discount is 90, plus 18 tax, gives 108. Return: 100 plus 18
        // tax gives 118, with no discount.
        val invoices = listOf(
            Invoice(id = 1, billNumber = "P1", customerName = "Gupta", type = "PURCHASE", subTotal = 100.0, discountAmount = 10.0, taxAmount = 18.0, grandTotal = 108.0),
            Invoice(id = 2, billNumber = "PR1", customerName = "Gupta", type = "PURCHASE_RETURN", subTotal = 100.0, taxAmount = 18.0, grandTotal = 118.0)
        )
        val xml = DesktopCaTallyExporter.buildTallyXml("Shop", invoices, emptyMap(), emptyList())
        // Splits the XML into voucher blocks across lines, then maps each ledger name to the
        // amount that follows its ISDEEMEDPOSITIVE tag. A ledger repeated within one voucher keeps
        // only its last amount.
        val vouchers = Regex("<VOUCHER .*?</VOUCHER>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { v ->
            Regex("<LEDGERNAME>(.*?)</LEDGERNAME>\\s*<ISDEEMEDPOSITIVE>.*?</ISDEEMEDPOSITIVE>\\s*<AMOUNT>(.*?)</AMOUNT>").findAll(v.value)
                .associate { it.groupValues[1] to it.groupValues[2].toDouble() }
        }.toList()
        // Purchase voucher balances: -90 - 9 - 9 + 108 = 0. The tax splits evenly into CGST and
        // SGST, and the party is credited with the grand total.
        assertEquals(mapOf("Purchase Account" to -90.0, "CGST" to -9.0, "SGST" to -9.0, "Gupta" to 108.0), vouchers[0])
        // The debit note reverses every sign: 100 + 9 + 9 - 118 = 0.
        assertEquals(mapOf("Purchase Account" to 100.0, "CGST" to 9.0, "SGST" to 9.0, "Gupta" to -118.0), vouchers[1])
    }
}
