/*
 * Checks that, signed in as "ram" against a fresh CloudStub server, what a DesktopAppState job
 * changes locally is already in the cloud when syncAllDataForUser pulls the cloud back over the
 * database. Each test runs one or more jobs and calls settle after each, so the job's coroutines
 * and any sync have finished. It then pulls and reads rows through the shared repository. Where
 * the cloud copy matters, cloudKeys reads document ids straight from the server's Firestore REST
 * listing. signedInState empties the database first, so single() and exact lists hold, and all
 * paths use user "ram" and shop 1.
 */
package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.sync.CloudEndpoints
import com.fendedor.desktop.data.sync.DesktopCloudSync
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Signed in against the stand-in: what a job changes locally stays past the 5 s pull. */
class CloudPullStateTest : StateTest() {
    /**
     * The same instance goes into signedInState, so the state's jobs and these assertions read one
     * repository.
     */
    private val repo = DesktopRepository()

    /**
     * Only the success flag of the full sync is checked, so a failed pull stops the test here
     * rather than at a later row check.
     */
    private suspend fun pull() = assertTrue(DesktopCloudSync.syncAllDataForUser("ram").success)

    /** The document keys of the stand-in's collection at [path]. */
    private fun cloudKeys(path: String): List<String> {
        // A plain GET of the listing; a reply with no "documents" array, as for an empty
        // collection, gives an empty list instead of an exception.
        val docs = JSONObject(URL("${CloudEndpoints.firestoreBase}/$path").readText()).optJSONArray("documents") ?: return emptyList()
        // Each "name" is a full document path; the text after the last slash is the id, e.g.
        // ".../products/7" gives "7".
        return (0 until docs.length()).map { docs.getJSONObject(it).getString("name").substringAfterLast("/") }
    }

    @Test
    fun openingBalanceEntryStaysInTheLedger() = signedInState(repo) {
        addCustomer("Opening $tag", "9000000002", "", "", 150.0); settle()
        // addCustomer selects the customer it creates, which is how its id is read here.
        val id = selectedCustomer!!.id
        pull()
        // An opening balance of 150.0 gives exactly one ledger entry, and after the pull it is
        // still the only one.
        assertEquals(listOf("Opening Balance Entry"), repo.getTransactionsForCustomer(id).map { it.description })
    }

    @Test
    fun newExpenseTakingADeletedExpensesIdStays() = signedInState(repo) {
        addExpense("Tea $tag", "Misc", 40.0, ""); settle()
        // The emptied database makes this the only expense.
        val deletedId = expenses.single().id
        deleteExpense(deletedId); settle()
        addExpense("Milk $tag", "Misc", 30.0, ""); settle()
        pull()
        // The new expense gets the deleted one's id, and the pull must keep "Milk" under it rather
        // than bring back "Tea" or drop the row.
        assertEquals(listOf(deletedId to "Milk $tag"), repo.getExpenses(1).map { it.id to it.title })
    }

    @Test
    fun shareTokenStaysAndASecondShareReusesIt() = signedInState(repo) {
        addProductOrService(Product(name = "Soap $tag", rate = 50.0, currentStock = 10.0)); settle()
        addItemToCart(products.single())
        var bill: Invoice? = null
        completeSaleAndPrint { bill = it }; settle()
        generateShareLink(bill!!); settle()
        // assertNotNull returns the value, so link is a non-null String from here on.
        val link = assertNotNull(latestShareLink)
        pull()
        // The token is the link's last path segment, and the pull leaves it on the local invoice.
        assertEquals(link.substringAfterLast("/"), repo.getInvoiceById(bill!!.id)!!.shareToken)
        generateShareLink(bill!!); settle()
        assertEquals(link, latestShareLink)
        // One shared document means the second share wrote no new copy.
        assertEquals(1, cloudKeys("sharedInvoices").size)
    }

    @Test
    fun restoreLeavesDatabaseAndCloudHoldingJustTheBackup() = signedInState(repo) {
        addProductOrService(Product(name = "Rice $tag", rate = 350.0, currentStock = 10.0)); settle()
        val product = products.single()
        // The tag in the file name keeps each run's backup file separate.
        val backup = File(System.getProperty("user.home"), "pull_$tag.db")
        backupDatabase(backup); settle()
        deleteProduct(product.id); settle()
        addCustomer("Late $tag", "", "", "", 0.0); settle()
        val customerId = selectedCustomer!!.id
        restoreDatabase(backup); settle()
        pull()
        assertNull(repo.getCustomerById(customerId))
        assertEquals(product, repo.getProductById(product.id))
        // Both collections are checked in one pair: no customers, and only the product that was in
        // the backup.
        assertEquals(listOf<String>() to listOf("${product.id}"), cloudKeys("users/ram/shops/1/customers") to cloudKeys("users/ram/shops/1/products"))
    }

    @Test
    fun logOutEndsTheStaffSession() = signedInState(repo) {
        addOrUpdateStaff(StaffMember(name = "Asha $tag", passcodePin = "4321", permissions = "CREATE_BILL")); settle()
        assertTrue(loginStaff(staffList.single(), "4321"))
        // logout takes a callback; an empty one is enough here.
        logout {}
        // Signs the owner back in; getOrThrow fails the test if the server refuses.
        onLoginSuccess(DesktopFirebaseAuth.signIn("ram", "secret").getOrThrow()); settle()
        assertNull(activeStaffMember)
        assertEquals("", billingStaffName)
    }

    @Test
    fun ownRowsNamedLikeTheOldDemoSurviveRestartAndRestore() = signedInState(repo) {
        for (name in listOf("Basmati Rice 5kg", "Tata Salt 1kg")) {
            addProductOrService(Product(name = name, rate = 100.0, currentStock = 10.0)); settle()
        }
        products.forEach { addItemToCart(it) }
        var bill: Invoice? = null
        completeSaleAndPrint { bill = it }; settle()
        // The first bill in the emptied database is "DL-1001".
        assertEquals("DL-1001", bill!!.billNumber)
        val backup = File(System.getProperty("user.home"), "demo_$tag.db")
        backupDatabase(backup); settle()
        // Opening the database again acts as a restart; the bill must come through it unchanged.
        DesktopDatabase.initializeDatabase()
        assertEquals(bill, repo.getInvoiceById(bill!!.id))
        restoreDatabase(backup); settle()
        pull()
        assertEquals(setOf("Basmati Rice 5kg", "Tata Salt 1kg"), repo.getProducts("", "ALL", 1).map { it.name }.toSet())
        assertEquals(bill, repo.getInvoiceById(bill!!.id))
        assertEquals(listOf("${bill!!.id}"), cloudKeys("users/ram/shops/1/invoices"))
    }

    @Test
    fun everyPageOfAnImportedListStays() = signedInState(repo) {
        val csv = File(System.getProperty("user.home"), "customers_$tag.csv")
        // 501 lines such as "Buyer 1,90001", with no header row.
        csv.writeText((1..501).joinToString("\n") { "Buyer $it,9000$it" })
        importCustomersFromCsv(csv) {}; settle()
        pull()
        assertEquals(501, repo.getCustomers("", 1).size)
        // All 501 customers must reach the cloud as well as the database.
        assertEquals(501, cloudKeys("users/ram/shops/1/customers").size)
    }

    @Test
    fun deletedCustomersEntriesStayDeleted() = signedInState(repo) {
        addCustomer("Gone $tag", "", "", "", 150.0); settle()
        deleteCustomer(selectedCustomer!!.id); settle()
        pull()
        // The range 0 to Long.MAX_VALUE takes in every ledger entry of shop 1.
        assertEquals(emptyList(), repo.getKhataTransactionsBetween(0L, Long.MAX_VALUE, 1))
        assertEquals(emptyList(), cloudKeys("users/ram/shops/1/transactions"))
    }

    @Test
    fun capitalFollowsTheCloudAndLeavesWithTheAccount() = signedInState(repo) {
        addCapitalTransaction(500.0, "INVESTMENT"); settle()
        addCapitalTransaction(200.0, "DRAWING"); settle()
        // Sorted by amount, the 200.0 drawing comes first and the 500.0 investment second.
        val (drawing, investment) = capitalRecords.sortedBy { it.amount }
        // Removing the drawing only in the cloud shows that the pull deletes it locally too.
        DesktopCloudSync.deleteCloudDoc("users/ram/shops/1/capital/${drawing.id}")
        pull()
        assertEquals(listOf(investment.id), repo.getCapitalRecords(1).map { it.id })
        addProductOrService(Product(name = "Oil $tag", rate = 10.0, currentStock = 5.0)); settle()
        // The callback's ok flag must be true, so a transfer row exists before logout.
        transferStock(1, "Main", 2, "Branch", products.single(), 1.0) { ok, _ -> assertTrue(ok) }; settle()
        logout {}
        assertEquals(emptyList(), repo.getCapitalRecords(1))
        assertEquals(emptyList(), repo.getStockTransfers())
    }
}
