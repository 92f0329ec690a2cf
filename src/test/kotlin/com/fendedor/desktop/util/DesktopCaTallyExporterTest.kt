package com.fendedor.desktop.util

import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopCaTallyExporterTest {
    @Test
    fun `every party ledger a voucher names has its master, typed walk-ins and suppliers too`() {
        val invoices = listOf(
            Invoice(id = 1, billNumber = "B1", customerId = 1, customerName = "Asha", grandTotal = 100.0),
            Invoice(id = 2, billNumber = "B2", customerName = "Ravi Walkin", grandTotal = 50.0),
            Invoice(id = 3, billNumber = "P1", customerName = "Gupta Traders", type = "PURCHASE", grandTotal = 80.0)
        )
        val xml = DesktopCaTallyExporter.buildTallyXml("Shop", invoices, emptyMap(), listOf(Customer(id = 1, name = "Asha")))
        val parties = Regex("<PARTYLEDGERNAME>(.*?)</PARTYLEDGERNAME>").findAll(xml).map { it.groupValues[1] }.toSet()
        val masters = Regex("<LEDGER NAME=\"(.*?)\"").findAll(xml).map { it.groupValues[1] }.toList()
        assertEquals(setOf("Asha", "Ravi Walkin", "Gupta Traders"), parties)
        assertTrue(masters.containsAll(parties), masters.toString())
        assertEquals(1, masters.count { it == "Asha" })
    }
}
