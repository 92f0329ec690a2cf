/*
 * Tests the staff, shop, stock transfer, profile, backup, restore and CSV import jobs through the
 * state. Most tests run signed out; the last one runs signed in against CloudStub and pulls the
 * cloud. branchWithTransfer sets up a new branch holding 3 of a 10-piece product. stockOf reads a
 * shop's stock through the shared repository, whatever shop is active. Restore tests write their
 * backup files under the user's home directory with the tag in the name.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.DesktopCloudSync
import java.io.File
import java.sql.DriverManager
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The jobs of the staff, shops, transfer and settings screens, through the state. */
class ShopSettingsStateTest : StateTest() {
    /**
     * Passed into withState and signedInState, so the state's jobs and stockOf use one repository.
     */
    private val repo = DesktopRepository()

    /** A new branch, then 3 of a new 10-piece product moved into it from shop 1. */
    private suspend fun DesktopAppState.branchWithTransfer(): BusinessProfile {
        addProductOrService(Product(name = "Rice $tag", rate = 350.0, currentStock = 10.0)); settle()
        createShop(BusinessProfile(name = "Branch $tag")); settle()
        val branch = allShops.first { it.name == "Branch $tag" }
        // createShop left the branch active, so shop 1 is made active again before moving stock
        // out of it.
        switchShop(1); settle()
        var result: Boolean? = null
        // The callback's flag is kept and must be true, or the transfer failed.
        transferStock(1, businessProfile.name, branch.id, branch.name, products.first { it.name == "Rice $tag" }, 3.0, "") { ok, _ -> result = ok }; settle()
        assertEquals(true, result)
        return branch
    }

    private suspend fun stockOf(shopId: Int) = repo.getProducts("Rice $tag", "ALL", shopId).single().currentStock

    @Test
    fun transferMovesStockToTheOtherShop() = withState(repo) {
        val branch = branchWithTransfer()
        // 10 less the 3 moved leaves 7 in shop 1, and the branch then shows 3.
        assertEquals(7.0, products.first { it.name == "Rice $tag" }.currentStock)
        assertEquals("Branch $tag", stockTransfers.first { it.productName == "Rice $tag" }.toShopName)
        switchShop(branch.id); settle()
        assertEquals(3.0, products.single { it.name == "Rice $tag" }.currentStock)
    }

    @Test
    fun nextBillCarriesTheSavedNameAndPrefix() = withState(repo) {
        updateBusinessProfile(businessProfile.copy(name = "Ram Stores $tag", invoicePrefix = "RS$tag-")); settle()
        addProductOrService(Product(name = "Salt $tag", rate = 20.0, currentStock = 5.0)); settle()
        addItemToCart(products.first { it.name == "Salt $tag" })
        var bill: String? = null
        // Printing inside the callback writes the bill's HTML file, which is read below.
        completeSaleAndPrint { bill = it.billNumber; printInvoice(it) }; settle()
        assertTrue(bill!!.startsWith("RS$tag-"), bill)
        val html = File(System.getProperty("java.io.tmpdir"), "Fendedor/invoices/Invoice_$bill.html").readText()
        assertTrue(html.contains("Ram Stores $tag"))
    }

    @Test
    fun backupThenRestoreBringsTheOldProfileBack() = withState(repo) {
        val file = File(System.getProperty("user.home"), "backup_$tag.db")
        backupDatabase(file); settle()
        val before = businessProfile.name
        updateBusinessProfile(businessProfile.copy(name = "Changed $tag")); settle()
        restoreDatabase(file); settle()
        assertEquals(before, businessProfile.name)
        assertEquals(before, repo.getBusinessProfile(activeShopId).name)

        // A file that is no database is refused and the live one kept.
        restoreDatabase(File(System.getProperty("user.home"), "notes_$tag.txt").apply { writeText("not a database") }); settle()
        // Restoring a file that is not a database sets this status and leaves the live database as
        // it was.
        assertEquals("Failed to restore database from selected file.", statusMessage)
        assertEquals(before, repo.getBusinessProfile(activeShopId).name)
    }

    @Test
    fun restoringABackupWhoseBillNumbersAreUniqueKeepsEveryBillItem() = withState(repo) {
        addProductOrService(Product(name = "Oil $tag", rate = 150.0, currentStock = 4.0)); settle()
        addItemToCart(products.first { it.name == "Oil $tag" })
        // A custom bill number of its own keeps this bill's number unique in the backup.
        billingCustomInvoiceNumber = "OLD-$tag"
        var bill: Invoice? = null
        completeSaleAndPrint { bill = it }; settle()
        val keep = File(System.getProperty("user.home"), "keep_$tag.db")
        val old = File(System.getProperty("user.home"), "old_$tag.db")
        backupDatabase(keep); settle()
        // The copy is edited into the old schema; keep stays as it was, for the final restore.
        keep.copyTo(old)
        // The old schema: billNumber UNIQUE, which the start-up migration rebuilds the table to drop.
        DriverManager.getConnection("jdbc:sqlite:$old").use { c ->
            c.createStatement().use { s ->
                val sql = s.executeQuery("SELECT sql FROM sqlite_master WHERE name = 'Invoice'").use { it.next(); it.getString(1) }
                // Recreates the table from its stored CREATE statement, with UNIQUE added to
                // billNumber.
                s.execute(sql.replace("Invoice (", "Invoice_old (").replace("billNumber TEXT NOT NULL", "billNumber TEXT NOT NULL UNIQUE"))
                // Rows are copied across, then the old table is dropped and the copy takes its
                // name.
                s.execute("INSERT OR IGNORE INTO Invoice_old SELECT * FROM Invoice")
                s.execute("DROP TABLE Invoice")
                s.execute("ALTER TABLE Invoice_old RENAME TO Invoice")
            }
        }
        // Restoring keep in finally returns the live database to the current schema for later
        // tests.
        try {
            restoreDatabase(old); settle()
            assertEquals(listOf("Oil $tag"), repo.getInvoiceItems(bill!!.id).map { it.productName })
        } finally {
            restoreDatabase(keep); settle()
        }
    }

    @Test
    fun productsCsvOfThreeRowsImportsThree() = withState(repo) {
        val csv = File(System.getProperty("user.home"), "products_$tag.csv")
        // A header and three rows, with Current Stock 50, 20 and 30 in the fourth column.
        csv.writeText("Product Name,Selling Rate,Purchase Price,Current Stock,Tax %,HSN Code,Unit,Category\n" +
            "Milk $tag,60,52,50,0,0401,packet,Dairy\nDal $tag,120,100,20,5,0713,kg,Grocery\nTea $tag,90,70,30,5,0902,box,Grocery\n")
        // Starts at -1 so a callback that never runs fails the count check.
        var count = -1
        importProductsFromCsv(csv) { count = it }; settle()
        assertEquals(3, count)
        assertEquals(listOf(50.0, 20.0, 30.0), listOf("Milk", "Dal", "Tea").map { n -> products.single { it.name == "$n $tag" }.currentStock })
    }

    /** The 5 s poll pulls the cloud over local rows: what these jobs change locally must be there first. */
    @Test
    fun signedInShopTransferAndRestoreSurviveTheNextCloudPull() = signedInState(repo) {
        val backup = File(System.getProperty("user.home"), "signed_$tag.db")
        val branch = branchWithTransfer()
        assertTrue(DesktopCloudSync.syncAllDataForUser("ram").success)
        // After the pull the emptied database holds exactly shop 1 and the branch.
        assertEquals(listOf(1, branch.id), repo.getAllShops().map { it.id })
        // Stock stays at 7 and 3 after the pull, so the transfer reached the cloud first.
        assertEquals(listOf(7.0, 3.0), listOf(stockOf(1), stockOf(branch.id)))
        backupDatabase(backup); settle()
        updateBusinessProfile(businessProfile.copy(name = "Changed $tag")); settle()
        restoreDatabase(backup); settle()
        assertTrue(DesktopCloudSync.syncAllDataForUser("ram").success)
        // The restored profile reached the cloud, so the pull does not bring back the changed
        // name.
        assertTrue(repo.getBusinessProfile(1).name != "Changed $tag")
    }
}
