/*
 * Round-trips one shop's data through DesktopCloudSync. Rows are pushed, read back over HTTP as
 * documents with a typed fields map, and pulled into an emptied local database. Each test runs
 * inside a CloudStub and starts from saleOfSoap, which clears shop data and records one product
 * and a cash bill, so the repository and the sync work on the same fresh rows. Documents are
 * fetched from CloudEndpoints.firestoreBase by path.
 */
package com.fendedor.desktop.data.sync

import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class DesktopCloudSyncTest {
    private val repo = DesktopRepository()

    /** The stand-in's document at [path] below the documents root, or null when it has none. */
    private fun cloudDoc(path: String): JSONObject? {
        // Plain GET; any status other than 200 is treated as no document.
        val conn = URL("${CloudEndpoints.firestoreBase}/$path").openConnection() as HttpURLConnection
        return if (conn.responseCode == 200) JSONObject(conn.inputStream.bufferedReader().readText()) else null
    }

    /**
     * Reads a field's stringValue from the document's fields map. It throws if the field is
     * missing.
     */
    private fun JSONObject.field(name: String): String = getJSONObject("fields").getJSONObject(name).get("stringValue").toString()

    /** An emptied shop 1 with one product and a cash bill for it. */
    private suspend fun saleOfSoap(): Pair<Product, Invoice> {
        // Initialized before clearing, so the tables exist, and again after it, before new rows
        // are added.
        DesktopDatabase.initializeDatabase()
        DesktopDatabase.clearAllShopData()
        DesktopDatabase.initializeDatabase()
        // Product and bill take the default shop, which the cloud paths below address as shop 1.
        val product = repo.addProductOrService(Product(name = "Soap", rate = 40.0, currentStock = 10.0))
        val invoice = repo.saveInvoice(0, "Walk-in", "", listOf(CartItem(product, 2.0)), "CASH")
        // The product is reread because the bill lowered its stock from 10 to 8, so the returned
        // copy matches the stored row.
        return repo.getProductById(product.id)!! to invoice
    }

    @Test
    fun `pushed rows reach the store, an emptied database pulls them back, a delete removes them`() = runBlocking {
        CloudStub().use {
            val (product, invoice) = saleOfSoap()
            val customer = repo.addCustomer("Asha", "9800000001", "", "", 0.0, 1)
            val items = repo.getInvoiceItems(invoice.id)
            val user = "Ram Kumar"
            // The profile is pushed under a changed name, so the pull can be seen to replace the
            // local name.
            assertTrue(DesktopCloudSync.pushBusinessProfile(repo.getBusinessProfile(1).copy(name = "Asha Stores"), user))
            assertTrue(DesktopCloudSync.pushCustomer(customer, user))
            assertTrue(DesktopCloudSync.pushProduct(product, user))
            assertTrue(DesktopCloudSync.pushInvoice(invoice, items, user))
            // The pushing user name appears in the path lower-cased and with its space
            // URL-encoded.
            val shop = "users/ram%20kumar/shops/1"
            assertEquals("Asha", cloudDoc("$shop/customers/${customer.id}")!!.field("name"))
            assertEquals(invoice.billNumber, cloudDoc("$shop/invoices/${invoice.id}")!!.field("billNumber"))

            // The database is emptied again, so every row checked below must come from the pull.
            DesktopDatabase.clearAllShopData()
            DesktopDatabase.initializeDatabase()
            // Different case and surrounding spaces still reach the same user's documents. The
            // summary counts one row of each kind.
            val summary = DesktopCloudSync.syncAllDataForUser(" RAM KUMAR ")
            assertTrue(summary.success, summary.message)
            assertEquals(listOf(1, 1, 1, 1), listOf(summary.shopCount, summary.customerCount, summary.productCount, summary.invoiceCount))
            assertEquals("Asha Stores", repo.getBusinessProfile(1).name)
            // Whole-object equality: each pulled row must match the pushed one field for field.
            assertEquals(customer, repo.getCustomerById(customer.id))
            assertEquals(product, repo.getProductById(product.id))
            assertEquals(invoice, repo.getInvoiceById(invoice.id))
            assertEquals(items, repo.getInvoiceItems(invoice.id))

            // The customer is deleted locally first, then its cloud document is deleted through a
            // path built from the raw user name.
            repo.deleteCustomer(customer.id)
            assertTrue(DesktopCloudSync.deleteCloudDoc("users/$user/shops/1/customers/${customer.id}"))
            assertNull(cloudDoc("$shop/customers/${customer.id}"))
            // After the next pull the customer stays gone, since the cloud no longer has it.
            assertTrue(DesktopCloudSync.syncAllDataForUser(user).success)
            assertNull(repo.getCustomerById(customer.id))
        }
    }

    @Test
    fun `a sync with push keeps and uploads the rows the cloud has not had yet`() = runBlocking {
        CloudStub().use {
            val (product, invoice) = saleOfSoap()
            // With pushLocal the local rows survive the sync and are uploaded, so the invoice
            // document exists in the cloud afterwards.
            assertTrue(DesktopCloudSync.syncAllDataForUser("ram", pushLocal = true).success)
            assertEquals(listOf(product, invoice), listOf(repo.getProductById(product.id), repo.getInvoiceById(invoice.id)))
            assertEquals(invoice.billNumber, cloudDoc("users/ram/shops/1/invoices/${invoice.id}")!!.field("billNumber"))
        }
    }

    @Test
    fun `share link publishes sharedInvoices token and marks the invoice shared`() = runBlocking {
        CloudStub().use {
            val (_, invoice) = saleOfSoap()
            // The result is unwrapped, so a failed publish fails the test with its exception.
            val link = repo.generateAndPublishInvoiceShareLink(invoice, repo.getInvoiceItems(invoice.id)).getOrThrow()
            // The share token is the last path segment of the returned link.
            val token = link.substringAfterLast("/")
            val doc = cloudDoc("sharedInvoices/$token")!!
            assertEquals(invoice.billNumber, doc.field("billNumber"))
            // Items are stored as an array of map values, each with its own fields; the first
            // holds the product name.
            assertEquals("Soap", doc.getJSONObject("fields").getJSONObject("items").getJSONObject("arrayValue")
                .getJSONArray("values").getJSONObject(0).getJSONObject("mapValue").field("productName"))
            val saved = repo.getInvoiceById(invoice.id)!!
            // The local invoice keeps the same token and is marked as actively shared.
            assertEquals(token to true, saved.shareToken to saved.isShareActive)
        }
    }
}
