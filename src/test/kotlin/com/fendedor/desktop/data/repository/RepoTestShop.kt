/*
 * Test helper that gives each test its own shop, created through DesktopRepository. Its shortcuts
 * wrap the repository's suspend calls in runBlocking, so plain test functions can call them. The
 * companion initializes the database lazily, before the first shop is made, and offers raw SQL
 * helpers for writing fixture rows and reading single-column results.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Product
import kotlinx.coroutines.runBlocking

/** A fresh shop in the test database, so tests share no rows; plus plain SQL for set-up and checks. */
internal class RepoTestShop(prefix: String = "T-", gst: Boolean = false) {
    val repo = DesktopRepository()
    /**
     * Touching the lazy value first ensures the database is initialized before the shop is
     * created.
     */
    val id: Int = runBlocking {
        ready
        repo.createShop(BusinessProfile(name = "Test", invoicePrefix = prefix, showGstColumn = gst)).id
    }

    /**
     * Defaults of rate 100 and 18% tax are what the invoice tests' figures of 118 per unit rely
     * on.
     */
    fun product(stock: Double, rate: Double = 100.0, tax: Double = 18.0): Product = runBlocking {
        repo.addProductOrService(Product(shopId = id, name = "Item", rate = rate, taxPercentage = tax, currentStock = stock))
    }

    /**
     * Customer with blank contact fields and an opening balance of 0.
     */
    fun customer(name: String = "Ravi"): Int = runBlocking { repo.addCustomer(name, "", "", "", 0.0, id).id }

    /**
     * A blank bill number leaves numbering to the repository, and a null date leaves the date to
     * the repository. A fixed customer name is passed whatever id is given.
     */
    fun save(type: String, mode: String, customerId: Int, vararg items: CartItem, bill: String = "", date: Long? = null) =
        runBlocking { repo.saveInvoice(customerId, "Ravi", "", items.toList(), mode, type, shopId = id, customBillNumber = bill, customDate = date) }

    /**
     * Rereads the product from the database, so the stock reflects every saved invoice; the !!
     * throws if the product is gone.
     */
    fun stock(p: Product) = runBlocking { repo.getProductById(p.id)!!.currentStock }
    fun balance(customerId: Int) = runBlocking { repo.getCustomerById(customerId)!!.khataBalance }

    companion object {
        private val ready by lazy { DesktopDatabase.initializeDatabase() }

        /**
         * Opens a connection per call and binds the arguments to placeholders 1, 2, ... in order.
         * Both connection and statement are closed by use. It returns the update count.
         */
        fun exec(sql: String, vararg args: Any) = DesktopDatabase.getConnection().use { c ->
            c.prepareStatement(sql).use { s -> args.forEachIndexed { i, a -> s.setObject(i + 1, a) }; s.executeUpdate() }
        }

        fun strings(sql: String, vararg args: Any): List<String> = DesktopDatabase.getConnection().use { c ->
            c.prepareStatement(sql).use { s ->
                args.forEachIndexed { i, a -> s.setObject(i + 1, a) }
                val rs = s.executeQuery()
                // Collects column 1 of every row as a string. The result set is closed together
                // with its statement.
                buildList { while (rs.next()) add(rs.getString(1)) }
            }
        }
    }
}
