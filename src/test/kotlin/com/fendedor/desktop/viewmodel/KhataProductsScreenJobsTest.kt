/*
 * Tests, signed out, the customer search, edit and delete jobs of the Khata screen and the
 * Products screen's add, filter, edit and delete jobs, through the state. Each load call replaces
 * the state's list, so every check reads the list left by the load or job just before it. The tag
 * in names and phone numbers keeps these rows apart from older ones in the shared database.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.util.DesktopHsnGstMapper
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The Khata screen's customer search/edit/delete and the Products screen's jobs, through the state, signed out. */
class KhataProductsScreenJobsTest : StateTest() {
    @Test
    fun customerSearchEditDelete() = withState {
        // The phone numbers differ only in their prefix, so a search for "91" plus the tag finds
        // Bala alone.
        addCustomer("Asha $tag", "90$tag", "", "", 0.0); settle()
        addCustomer("Bala $tag", "91$tag", "", "", 0.0); settle()
        loadCustomers("Asha $tag"); settle()
        assertEquals(listOf("Asha $tag"), customers.map { it.name })
        loadCustomers("91$tag"); settle()
        val bala = customers.single()
        loadCustomers("nobody $tag"); settle()
        assertTrue(customers.isEmpty())
        updateCustomer(bala.copy(name = "Bala K $tag")); settle()
        assertEquals("Bala K $tag", customers.first { it.id == bala.id }.name)
        selectCustomer(bala); settle()
        deleteCustomer(bala.id); settle()
        assertTrue(customers.none { it.id == bala.id })
        // Deleting the selected customer moves the selection off it.
        assertNotEquals(bala.id, selectedCustomer?.id)
    }

    @Test
    fun productAndServiceWithGstFromCodeFilterEditDelete() = withState {
        // The GST rate comes from the HSN mapper; the test expects 5.0 for code "0402".
        val gst = checkNotNull(DesktopHsnGstMapper.getGstRateForHsn("0402"))
        addProductOrService(Product(name = "Milk $tag", rate = 60.0, hsnCode = "0402", taxPercentage = gst)); settle()
        val sacGst = checkNotNull(DesktopHsnGstMapper.getGstRateForSac("9963"))
        addProductOrService(Product(name = "Delivery $tag", rate = 30.0, type = "SERVICE", sacCode = "9963", taxPercentage = sacGst)); settle()
        // Filters by the tag text and by type, so only this test's service is listed.
        loadProducts(tag, "SERVICE"); settle()
        assertEquals(listOf("Delivery $tag" to 5.0), products.map { it.name to it.taxPercentage })
        loadProducts(tag, "PRODUCT"); settle()
        val milk = products.single()
        assertEquals("Milk $tag" to 5.0, milk.name to milk.taxPercentage)
        updateProduct(milk.copy(rate = 65.0)); settle()
        assertEquals(65.0, products.first { it.id == milk.id }.rate)
        deleteProduct(milk.id); settle()
        assertTrue(products.none { it.id == milk.id })
        loadProducts("nothing $tag", "ALL"); settle()
        assertTrue(products.isEmpty())
    }
}
