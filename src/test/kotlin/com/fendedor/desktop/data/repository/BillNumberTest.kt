package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.CartItem
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class BillNumberTest {
    @Test
    fun eachTypeHasItsPrefixAndStartsAt1001() = runBlocking {
        val shop = RepoTestShop(prefix = "INV-")
        val next = { type: String -> runBlocking { shop.repo.generateNextBillNumber(shop.id, type) } }
        assertEquals("INV-1001", next("BILL"))
        assertEquals("SR-1001", next("SALE_RETURN"))
        assertEquals("PUR-1001", next("PURCHASE"))
        assertEquals("PR-1001", next("PURCHASE_RETURN"))
        // A blank profile prefix is stored and read as "DL-".
        val blank = RepoTestShop(prefix = "")
        assertEquals("DL-1001", blank.repo.generateNextBillNumber(blank.id, "BILL"))
    }

    @Test
    fun numbersFollowSavedBillsOfTheSamePrefix() {
        val shop = RepoTestShop(prefix = "INV-")
        val item = CartItem(shop.product(stock = 100.0))
        val next = { type: String -> runBlocking { shop.repo.generateNextBillNumber(shop.id, type) } }

        assertEquals("INV-1001", shop.save("BILL", "CASH", 0, item).billNumber)
        assertEquals("INV-1002", next("BILL"))
        // A small custom number does not lower the sequence (the 1001 floor) ...
        assertEquals("INV-7", shop.save("BILL", "CASH", 0, item, bill = " inv-7 ").billNumber)
        assertEquals("INV-1002", next("BILL"))
        // ... a taken custom number is never handed out again ...
        shop.save("BILL", "CASH", 0, item, bill = "INV-1002")
        shop.save("BILL", "CASH", 0, item, bill = "INV-1005")
        assertEquals("INV-1006", next("BILL"))
        // ... and other prefixes keep their own sequence.
        assertEquals("SR-1001", shop.save("SALE_RETURN", "CASH", 0, item).billNumber)
        assertEquals("SR-1002", next("SALE_RETURN"))
        assertEquals("PUR-1001", next("PURCHASE"))
        assertEquals("INV-1006", next("BILL"))
    }
}
