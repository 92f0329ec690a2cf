/*
 * Pulls a user's shops and each shop's customers, products, invoices, invoice items, ledger
 * transactions, expenses, staff and capital records from a Firestore REST document tree into the
 * local SQL database, and writes or deletes single documents in the other direction.
 * syncAllDataForUser reads each collection page by page through httpGetAllPages, turns every
 * document into a model with a parse function, and upserts it through upsertLocally. It then
 * deletes the local rows of that shop whose ids the cloud list lacked. Pushes take the reverse
 * route: columns(...) turns a model into (column, value) pairs, toFields wraps them as typed
 * values, and writeDoc sends them. The four deleted-id sets are shared by the delete calls and the
 * pull, so that a pull removes a document whose cloud delete is still pending instead of restoring
 * it; deleteCloudDocsMissingLocally clears them.
 */
package com.fendedor.desktop.data.sync

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.data.model.BusinessProfile
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import com.fendedor.desktop.data.model.KhataTransaction
import com.fendedor.desktop.data.model.OwnerCapitalRecord
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.data.repository.updateBusinessProfileDb
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A singleton with no connection of its own. Each database step takes DesktopDatabase.connection
 * inside a use block, which closes it when that step ends, so one sync touches the database
 * through many short-lived uses rather than one transaction.
 */
object DesktopCloudSync {
    // pushLocal defaults to false: the sign-in sync and the 5 s poll only pull; every change is
    // pushed where it is made.
    suspend fun syncAllDataForUser(username: String, pushLocal: Boolean = false): SyncSummary = withContext(Dispatchers.IO) {
        // The cloud path always uses the trimmed, lowercased name, so " Ram " and "ram" reach the
        // same documents. The summaries still report the username exactly as it was passed in.
        val cleanUser = username.trim().lowercase()
        // A name that is empty or only spaces fails here, before any network or database call.
        if (cleanUser.isBlank()) {
            return@withContext SyncSummary(
                success = false, username = username,
                message = "No valid username provided for sync."
            )
        }

        // Any exception thrown from here on ends in the failure summary at the end. Rows already
        // upserted or deleted before the exception stay as they are, because no step runs inside a
        // transaction.
        try {
            // URLEncoder encodes a space as "+", which a URL path does not read as a space, so it
            // is swapped for %20. For example, "ram kumar" becomes "ram%20kumar".
            val encodedUser = URLEncoder.encode(cleanUser, "UTF-8").replace("+", "%20")

            // First Step: Push Local to Cloud (if requested), before the pull below deletes the
            // local rows the cloud lacks. A failed push ends the sync before that cleanup.
            if (pushLocal && !pushAllLocalData(cleanUser)) {
                // pushAllLocalData attempts every write before it returns false, so some documents
                // may already hold the local values when this failure is reported.
                return@withContext SyncSummary(success = false, username = username, message = "Sync failed: local data could not be pushed to the cloud.")
            }
            
            // 1. Fetch Business Profiles from Cloud
            val profilesUrl = "$baseUrl/users/$encodedUser/shops?pageSize=50&key=$API_KEY"
            // A null result means some page could not be fetched. In that case only shop 1 is
            // synced and no local BusinessProfile row is purged.
            val profileJson = httpGetAllPages(profilesUrl)
            // profilesLoaded counts profiles saved from the cloud. The other counters add up
            // across every shop in the loop, and only documents with a positive id are counted.
            var profilesLoaded = 0
            var customersLoaded = 0
            var productsLoaded = 0
            var invoicesLoaded = 0
            var transactionsLoaded = 0
            var expensesLoaded = 0
            var staffMembersLoaded = 0
            
            // Holds the cloud shop ids in document order. It drives the per-shop loop and the
            // local shop purge, and shops skipped as deleted are never added to it.
            val loadedBusinessIds = mutableListOf<Int>()
            if (profileJson != null) {
                val documents = profileJson.optJSONArray("documents")
                if (documents != null && documents.length() > 0) {
                    for (index in 0 until documents.length()) {
                        val doc = documents.getJSONObject(index)
                        val fields = doc.optJSONObject("fields") ?: JSONObject()
                        val docPath = doc.optString("name", "")
                        // The document key is the last segment of the document name, e.g. "3" for
                        // a name ending in "/shops/3".
                        val docKey = docPath.substringAfterLast("/")
                        val id = getInt(fields, "id")
                        // The shop id is the positive "id" field if there is one, else the numeric
                        // document key, else 1. For example, a document with no id field and key
                        // "3" gives 3, and one with key "main" gives 1. getInt returns 0 for a
                        // missing field, which is why the test is > 0.
                        val sId = if (id > 0) id else docKey.toIntOrNull() ?: 1
                        
                        // A shop deleted on this machine is left out of loadedBusinessIds. None of
                        // its collections are pulled, and the purge below treats it as missing
                        // from the cloud.
                        if (deletedShopIds.contains(sId)) {
                            // Purge from cloud to clear the zombie doc
                            val deleteUrl = "$baseUrl/users/$encodedUser/shops/$sId?key=$API_KEY"
                            // The delete result is ignored. If the delete fails, the document is
                            // still listed next time, and because the id stays in deletedShopIds
                            // the next pull tries the delete again.
                            httpDelete(deleteUrl)
                            continue
                        }

                        loadedBusinessIds.add(sId)
                        val bp = parseBusinessProfile(fields, sId)
                        // A profile is saved before any of its collections are fetched, so the
                        // shop row exists by the time its children are upserted.
                        saveBusinessProfileLocally(bp)
                        profilesLoaded++
                    }
                    
                    // PURGE LOCAL: Delete businesses that are in the local database but no longer in cloud
                    if (loadedBusinessIds.isNotEmpty()) {
                        DesktopDatabase.connection.use { connection ->
                            val localBizIds = mutableListOf<Int>()
                            // All local ids are read and the result set is closed before any
                            // delete runs, so rows are not deleted while a cursor over the same
                            // table is still open.
                            connection.prepareStatement("SELECT id FROM BusinessProfile").use { stmt ->
                                stmt.executeQuery().use { rs ->
                                    while (rs.next()) {
                                        localBizIds.add(rs.getInt("id"))
                                    }
                                }
                            }
                            for (id in localBizIds) {
                                // localBizIds.size is the count read before any delete, so it does
                                // not shrink as rows go. With local shops {1,2,3} and cloud {1},
                                // shops 2 and 3 are deleted. With a single local shop {5} and
                                // cloud {1}, shop 5 stays.
                                if (!loadedBusinessIds.contains(id) && localBizIds.size > 1) {
                                    connection.prepareStatement("DELETE FROM BusinessProfile WHERE id = ?").use { stmt ->
                                        stmt.setInt(1, id)
                                        stmt.executeUpdate()
                                    }
                                    // Cascade purge for this business
                                    connection.prepareStatement("DELETE FROM Customer WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                    connection.prepareStatement("DELETE FROM Product WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                    connection.prepareStatement("DELETE FROM Invoice WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                    connection.prepareStatement("DELETE FROM KhataTransaction WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                    connection.prepareStatement("DELETE FROM BusinessExpense WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                    connection.prepareStatement("DELETE FROM StaffMember WHERE shopId = ?").use { s -> s.setInt(1, id); s.executeUpdate() }
                                }
                            }
                            // Remove orphaned InvoiceItems
                            connection.prepareStatement("DELETE FROM InvoiceItem WHERE invoiceId NOT IN (SELECT id FROM Invoice)").use { s ->
                                s.executeUpdate()
                            }
                        }
                    }
                } else {
                    // The profile list came back but held no documents, so shop 1 alone is synced
                    // and no local shop is purged.
                    loadedBusinessIds.add(1)
                }
            } else {
                // The profile fetch failed, so the same fallback applies: shop 1 only, and no
                // purge.
                loadedBusinessIds.add(1)
            }

            // Per shop, the steps run in a fixed order: customers, products, invoices, items,
            // transactions, expenses, staff, capital. Items come after invoices so the orphan
            // delete sees this pull's invoice table. Transactions come after the invoice cleanup,
            // so any transaction removed by that cascade that the cloud still holds is upserted
            // again.
            for (shopId in loadedBusinessIds) {
                // 2. Fetch Customers
                val customersUrl = "$baseUrl/users/$encodedUser/shops/$shopId/customers?pageSize=500&key=$API_KEY"
                // A null here means the fetch failed. Both the upserts and the cleanup are then
                // skipped, so a network error never deletes local customers. The same guard is
                // repeated for every collection that follows.
                val customersJson = httpGetAllPages(customersUrl)
                if (customersJson != null) {
                    val cloudCustomerIds = mutableSetOf<Int>()
                    // A list response with no "documents" array skips the loop but still runs the
                    // cleanup with an empty keep-set, which deletes every local customer of this
                    // shop.
                    val customersDocs = customersJson.optJSONArray("documents")
                    if (customersDocs != null) {
                        for (index in 0 until customersDocs.length()) {
                            // A failure while parsing or saving one document is logged and
                            // skipped, and the loop goes on. The id is added to the keep-set
                            // before the save, so a failed save leaves the local row in place.
                            try {
                                val doc = customersDocs.getJSONObject(index)
                                val customer = parseCustomer(doc, shopId)
                                // docId returns 0 when the document has neither a positive id
                                // field nor a numeric key. Such documents are neither saved nor
                                // kept, and they are not counted.
                                if (customer.id > 0) {
                                    cloudCustomerIds.add(customer.id)
                                    // The upsert overwrites every column of the local row with the
                                    // cloud values. A local edit that was never pushed is replaced
                                    // by the cloud copy.
                                    upsertCustomerLocally(customer)
                                    customersLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing customer #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP: Delete local customers missing from cloud
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM Customer WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                // The ids are gathered before any delete so that the open result
                                // set is not changed under the loop.
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    // Example: with local customers {4,5,6} and cloud {4,6},
                                    // customer 5 is deleted along with every KhataTransaction
                                    // whose customerId is 5.
                                    if (!cloudCustomerIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM Customer WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                        // Cascade delete transactions belonging to this customer
                                        connection.prepareStatement("DELETE FROM KhataTransaction WHERE customerId = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 3. Fetch Products
                val productsUrl = "$baseUrl/users/$encodedUser/shops/$shopId/products?pageSize=500&key=$API_KEY"
                val productsJson = httpGetAllPages(productsUrl)
                if (productsJson != null) {
                    val cloudProductIds = mutableSetOf<Int>()
                    val productsDocs = productsJson.optJSONArray("documents")
                    if (productsDocs != null) {
                        for (index in 0 until productsDocs.length()) {
                            try {
                                val doc = productsDocs.getJSONObject(index)
                                val product = parseProduct(doc, shopId)
                                // This check runs before the id test. The id is never put in
                                // cloudProductIds, so the cleanup below also removes a local row
                                // that still has that id.
                                if (deletedProductIds.contains(product.id)) {
                                    // Clean up zombie product doc in Firestore
                                    val deleteUrl = "$baseUrl/users/$encodedUser/shops/$shopId/products/${product.id}?key=$API_KEY"
                                    httpDelete(deleteUrl)
                                    continue
                                }
                                if (product.id > 0) {
                                    cloudProductIds.add(product.id)
                                    upsertProductLocally(product)
                                    productsLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing product #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP: Delete zombies
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM Product WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    // Products are removed without a cascade. Local invoice items
                                    // keep their productId values.
                                    if (!cloudProductIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM Product WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 4. Fetch Invoices
                val invoicesUrl = "$baseUrl/users/$encodedUser/shops/$shopId/invoices?pageSize=500&key=$API_KEY"
                val invoicesJson = httpGetAllPages(invoicesUrl)
                if (invoicesJson != null) {
                    val cloudInvoiceIds = mutableSetOf<Int>()
                    val invoicesDocs = invoicesJson.optJSONArray("documents")
                    if (invoicesDocs != null) {
                        for (index in 0 until invoicesDocs.length()) {
                            try {
                                val doc = invoicesDocs.getJSONObject(index)
                                val invoice = parseInvoice(doc, shopId)
                                if (invoice.id > 0) {
                                    // The id goes into the keep-set before the upsert. If the
                                    // upsert throws, the local invoice and its items survive the
                                    // cleanup.
                                    cloudInvoiceIds.add(invoice.id)
                                    upsertInvoiceLocally(invoice)
                                    invoicesLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing invoice #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP: Delete zombies
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM Invoice WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    // Example: with local invoices {10,11} and cloud {10}, invoice
                                    // 11, its items and any KhataTransaction whose invoiceId is 11
                                    // are deleted.
                                    if (!cloudInvoiceIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM Invoice WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                        // Cascade local delete items and transactions
                                        connection.prepareStatement("DELETE FROM InvoiceItem WHERE invoiceId = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                        connection.prepareStatement("DELETE FROM KhataTransaction WHERE invoiceId = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 5. Fetch all InvoiceItems for this Shop and insert them
                val itemsUrl = "$baseUrl/users/$encodedUser/shops/$shopId/invoiceItems?pageSize=1000&key=$API_KEY"
                // Items have no keep-set and no deletion by id. They are only upserted, and they
                // leave only through the invoice cascade or the orphan delete that runs after this
                // block. That orphan delete runs for every shop, even when this fetch fails, and
                // it removes items of any shop whose invoiceId matches no Invoice row.
                val itemsJson = httpGetAllPages(itemsUrl)
                if (itemsJson != null) {
                    val itemsDocs = itemsJson.optJSONArray("documents")
                    if (itemsDocs != null) {
                        for (index in 0 until itemsDocs.length()) {
                            try {
                                val doc = itemsDocs.getJSONObject(index)
                                // Unlike the other collections, there is no id > 0 test here, so
                                // an item whose docId is 0 is still upserted.
                                val invoiceItem = parseInvoiceItem(doc, shopId)
                                upsertInvoiceItemLocally(invoiceItem)
                            } catch (e: Exception) {
                                println("Error syncing invoice item #$index: ${e.message}")
                            }
                        }
                    }
                }
                // CLEANUP orphaned InvoiceItems across all shops
                DesktopDatabase.connection.use { connection ->
                    connection.prepareStatement("DELETE FROM InvoiceItem WHERE invoiceId NOT IN (SELECT id FROM Invoice)").use { delStmt ->
                        delStmt.executeUpdate()
                    }
                }

                // 6. Fetch all KhataTransactions for this Shop and insert them
                val txsUrl = "$baseUrl/users/$encodedUser/shops/$shopId/transactions?pageSize=500&key=$API_KEY"
                val txsJson = httpGetAllPages(txsUrl)
                if (txsJson != null) {
                    val cloudTxIds = mutableSetOf<Int>()
                    val txsDocs = txsJson.optJSONArray("documents")
                    if (txsDocs != null) {
                        for (index in 0 until txsDocs.length()) {
                            try {
                                val doc = txsDocs.getJSONObject(index)
                                val tx = parseKhataTransaction(doc, shopId)
                                // Transactions with id 0 are skipped and uncounted, just as
                                // customers are.
                                if (tx.id > 0) {
                                    cloudTxIds.add(tx.id)
                                    upsertTransactionLocally(tx)
                                    transactionsLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing transaction #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM KhataTransaction WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    // Example: with local transactions {1,2,3} and cloud {1,3},
                                    // transaction 2 is deleted. Nothing else refers to it, so no
                                    // cascade follows.
                                    if (!cloudTxIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM KhataTransaction WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 7. Fetch all BusinessExpenses for this Shop and insert them
                val expensesUrl = "$baseUrl/users/$encodedUser/shops/$shopId/expenses?pageSize=500&key=$API_KEY"
                val expensesJson = httpGetAllPages(expensesUrl)
                if (expensesJson != null) {
                    val cloudExpIds = mutableSetOf<Int>()
                    val expensesDocs = expensesJson.optJSONArray("documents")
                    if (expensesDocs != null) {
                        for (index in 0 until expensesDocs.length()) {
                            try {
                                val doc = expensesDocs.getJSONObject(index)
                                val exp = parseExpense(doc, shopId)
                                // The check runs before the id test, as it does for products. The
                                // cloud document is deleted and the id is left out of cloudExpIds,
                                // so the local row goes too if it still exists.
                                if (deletedExpenseIds.contains(exp.id)) {
                                    val deleteUrl = "$baseUrl/users/$encodedUser/shops/$shopId/expenses/${exp.id}?key=$API_KEY"
                                    httpDelete(deleteUrl)
                                    continue
                                }
                                if (exp.id > 0) {
                                    cloudExpIds.add(exp.id)
                                    upsertExpenseLocally(exp)
                                    expensesLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing expense #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM BusinessExpense WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    if (!cloudExpIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM BusinessExpense WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 8. Fetch all StaffMembers for this Shop and insert them
                val staffUrl = "$baseUrl/users/$encodedUser/shops/$shopId/staffMembers?pageSize=200&key=$API_KEY"
                val staffJson = httpGetAllPages(staffUrl)
                if (staffJson != null) {
                    // A list rather than a set. contains gives the same answers; it simply scans
                    // the list.
                    val cloudStaffIds = mutableListOf<Int>()
                    val staffDocs = staffJson.optJSONArray("documents")
                    if (staffDocs != null) {
                        for (index in 0 until staffDocs.length()) {
                            try {
                                val doc = staffDocs.getJSONObject(index)
                                val sm = parseStaff(doc, shopId)
                                // Staff deleted on this machine get the same treatment as products
                                // and expenses: the cloud document is removed and the id is kept
                                // out of the keep-set.
                                if (deletedStaffIds.contains(sm.id)) {
                                    val deleteUrl = "$baseUrl/users/$encodedUser/shops/$shopId/staffMembers/${sm.id}?key=$API_KEY"
                                    httpDelete(deleteUrl)
                                    continue
                                }
                                if (sm.id > 0) {
                                    cloudStaffIds.add(sm.id)
                                    upsertStaffLocally(sm)
                                    staffMembersLoaded++
                                }
                            } catch (e: Exception) {
                                println("Error syncing staff member #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP
                    DesktopDatabase.connection.use { connection ->
                        connection.prepareStatement("SELECT id FROM StaffMember WHERE shopId = ?").use { stmt ->
                            stmt.setInt(1, shopId)
                            stmt.executeQuery().use { rs ->
                                val localIds = mutableListOf<Int>()
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    if (!cloudStaffIds.contains(localId)) {
                                        connection.prepareStatement("DELETE FROM StaffMember WHERE id = ?").use { delStmt ->
                                            delStmt.setInt(1, localId)
                                            delStmt.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 9. Fetch all BusinessCapital for this Shop and insert them
                val capUrl = "$baseUrl/users/$encodedUser/shops/$shopId/capital?pageSize=200&key=$API_KEY"
                val capJson = httpGetAllPages(capUrl)
                // Capital records are reconciled as expenses are: local records missing from the
                // cloud are deleted.
                if (capJson != null) {
                    val cloudCapIds = mutableSetOf<Int>()
                    val capDocs = capJson.optJSONArray("documents")
                    if (capDocs != null) {
                        for (index in 0 until capDocs.length()) {
                            try {
                                val doc = capDocs.getJSONObject(index)
                                val cap = parseCapital(doc, shopId)
                                // There is no id > 0 test here, so a capital document whose docId
                                // is 0 is kept and upserted with id 0. Capital records are not
                                // counted in the summary.
                                cloudCapIds.add(cap.id)
                                upsertCapitalLocally(cap)
                            } catch (e: Exception) {
                                println("Error syncing capital #$index: ${e.message}")
                            }
                        }
                    }
                    // CLEANUP
                    val staleCapIds = localIds("SELECT id FROM OwnerCapital WHERE shopId = ?", shopId) - cloudCapIds
                    DesktopDatabase.connection.use { connection ->
                        for (localId in staleCapIds) {
                            connection.prepareStatement("DELETE FROM OwnerCapital WHERE id = ?").use { delStmt ->
                                delStmt.setInt(1, localId)
                                delStmt.executeUpdate()
                            }
                        }
                    }
                }
            }

            // The counts describe this run's pulls only. The message names three of them, and
            // "items" there means products. Invoice items and capital records appear in no count.
            SyncSummary(
                success = true,
                username = username,
                shopCount = profilesLoaded,
                customerCount = customersLoaded,
                productCount = productsLoaded,
                invoiceCount = invoicesLoaded,
                transactionCount = transactionsLoaded,
                expenseCount = expensesLoaded,
                staffCount = staffMembersLoaded,
                message = "Cloud sync completed: $customersLoaded customers, $productsLoaded items, $invoicesLoaded bills loaded."
            )
        } catch (e: Exception) {
            // An exception with no message, such as some network failures, is reported as "Network
            // error".
            SyncSummary(
                success = false, username = username, message = "Sync failed: ${e.message ?: "Network error"}"
            )
        }
    }

    // Ids deleted on this machine: a pull removes their cloud documents instead of bringing them
    // back (a sync can run between the local delete and the cloud delete).
    val deletedShopIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * This set and the three around it are concurrent key sets, so delete calls can add ids while
     * a pull on the IO dispatcher reads them. They live only in memory, so they are empty after a
     * restart, and deleteCloudDocsMissingLocally clears them.
     */
    val deletedProductIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val deletedExpenseIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val deletedStaffIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * A getter rather than a stored value, so every URL built reads CloudEndpoints.firestoreBase
     * at that moment.
     */
    private val baseUrl get() = CloudEndpoints.firestoreBase
    /**
     * The key goes into every request as the key query parameter, which is why each URL already
     * has a query string when pageToken is added with "&".
     */
    private const val API_KEY = CloudEndpoints.API_KEY

    // Each push writes the row as users/{user}/shops/{shopId}/{collection}/{id}, its fields named
    // like the table columns, in the shape the parse functions read back. They return false when
    // the store did not take the write; a failure is logged, never thrown.
    suspend fun pushBusinessProfile(profile: BusinessProfile, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${profile.id}", columns(profile))

    suspend fun pushCustomer(customer: Customer, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${customer.shopId}/customers/${customer.id}", columns(customer))

    suspend fun pushKhataTransaction(tx: KhataTransaction, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${tx.shopId}/transactions/${tx.id}", columns(tx))

    suspend fun pushProduct(product: Product, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${product.shopId}/products/${product.id}", columns(product))

    /**
     * All documents for the invoice share one shop path prefix. The invoice and its items are
     * separate documents in sibling collections.
     */
    suspend fun pushInvoice(invoice: Invoice, items: List<InvoiceItem>, username: String): Boolean {
        val shop = "${userRoot(username)}/shops/${invoice.shopId}"
        var ok = writeDoc("$shop/invoices/${invoice.id}", columns(invoice))
        // writeDoc comes before && ok, so every item is written even after an earlier failure.
        // Written as ok && writeDoc, the calls would stop at the first false. Example: invoice
        // fails and both items succeed, so the result is false.
        for (item in items) ok = writeDoc("$shop/invoiceItems/${item.id}", columns(item)) && ok
        return ok
    }

    suspend fun pushExpense(expense: BusinessExpense, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${expense.shopId}/expenses/${expense.id}", columns(expense))

    suspend fun pushStaff(staff: StaffMember, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${staff.shopId}/staffMembers/${staff.id}", columns(staff))

    suspend fun pushCapital(record: OwnerCapitalRecord, username: String): Boolean =
        writeDoc("${userRoot(username)}/shops/${record.shopId}/capital/${record.id}", columns(record))

    /** Deletes the document at [path] below the documents root, e.g. "users/Ram/shops/1/customers/5". */
    suspend fun deleteCloudDoc(path: String): Boolean = withContext(Dispatchers.IO) {
        // Callers pass the raw username; its segment is trimmed and lowercased as the sync does.
        val parts = path.trim('/').split("/")
        // Example: " /users/ Ram /shops/1/ " trims to "users/ Ram /shops/1", which splits into
        // ["users"," Ram ","shops","1"] and rebuilds as "users/ram/shops/1". A path not starting
        // with users/ is sent as given, apart from trimming its slashes.
        val docPath = if (parts.size > 1 && parts[0] == "users") {
            (listOf(userRoot(parts[1])) + parts.drop(2)).joinToString("/")
        } else path.trim('/')
        // Returns httpDelete's result: true only for a 2xx status.
        httpDelete("$baseUrl/$docPath?key=$API_KEY")
    }

    suspend fun deleteShop(shopId: Int, username: String): Boolean {
        // The id is recorded before any network call, so a pull that runs during the deletes
        // removes the shop document rather than reloading it. The id stays recorded even if the
        // deletes fail.
        deletedShopIds.add(shopId)
        val shop = "${userRoot(username)}/shops/$shopId"
        // Firestore keeps child documents when their parent goes, so the collections whose tables
        // the local delete empties are emptied here too.
        withContext(Dispatchers.IO) {
            // The collections are listed and deleted one document at a time, with each delete's
            // result ignored. A collection whose listing fails gives no keys, so it is skipped
            // without any sign.
            for (collection in listOf("products", "customers", "invoiceItems", "invoices", "transactions", "expenses", "staffMembers", "capital")) {
                // The shop path here already comes from userRoot, so the URL is built directly and
                // does not go through deleteCloudDoc.
                docKeys("$shop/$collection").forEach { httpDelete("$baseUrl/$shop/$collection/$it?key=$API_KEY") }
            }
        }
        // The raw username is passed on; deleteCloudDoc trims, lowercases and encodes it. The
        // return value reflects only the shop document's delete, not the child deletes.
        return deleteCloudDoc("users/$username/shops/$shopId")
    }

    suspend fun deleteProduct(id: Int, shopId: Int, username: String): Boolean {
        // The id is kept even if the cloud delete fails. The next pull that lists the document
        // deletes it again and keeps it out of the local table.
        deletedProductIds.add(id)
        return deleteCloudDoc("users/$username/shops/$shopId/products/$id")
    }

    suspend fun deleteStaff(id: Int, shopId: Int, username: String): Boolean {
        // Same pattern as deleteProduct: the id is recorded first, then the single staff document
        // is deleted.
        deletedStaffIds.add(id)
        return deleteCloudDoc("users/$username/shops/$shopId/staffMembers/$id")
    }

    /** Pushes every local row; false when the store did not take one of the writes. */
    internal suspend fun pushAllLocalData(username: String): Boolean {
        // A fresh repository is created on each call. Every local shop is pushed with its
        // children, and the profile goes first.
        val repo = DesktopRepository()
        // The flag only collects failures. Each push is still attempted because the call is
        // written before && ok.
        var ok = true
        for (shop in repo.getAllShops()) {
            ok = pushBusinessProfile(shop, username) && ok
            repo.getCustomers("", shop.id).forEach { ok = pushCustomer(it, username) && ok }
            repo.getProducts("", "ALL", shop.id).forEach { ok = pushProduct(it, username) && ok }
            // The range from 0 to Long.MAX_VALUE takes in every non-negative date. Each invoice is
            // pushed with the items the repository returns for its id.
            repo.getInvoicesInRange(0L, Long.MAX_VALUE, shop.id).forEach { ok = pushInvoice(it, repo.getInvoiceItems(it.id), username) && ok }
            // The repository returns pairs here, and only the first element of each pair is
            // pushed.
            repo.getKhataTransactionsBetween(0L, Long.MAX_VALUE, shop.id).forEach { ok = pushKhataTransaction(it.first, username) && ok }
            repo.getExpenses(shop.id).forEach { ok = pushExpense(it, username) && ok }
            repo.getStaffMembers(shop.id).forEach { ok = pushStaff(it, username) && ok }
            repo.getCapitalRecords(shop.id).forEach { ok = pushCapital(it, username) && ok }
        }
        return ok
    }

    /**
     * After a restore: deletes each of the user's cloud documents whose row the local database
     * lacks, so that with pushAllLocalData the cloud holds just the local rows, and forgets the
     * ids deleted before it, which the restored rows may hold again.
     */
    internal suspend fun deleteCloudDocsMissingLocally(username: String) = withContext(Dispatchers.IO) {
        // The sets are cleared first, so ids that a restore brought back as rows are no longer
        // deleted by later pulls.
        listOf(deletedShopIds, deletedProductIds, deletedExpenseIds, deletedStaffIds).forEach { it.clear() }
        // Maps cloud collection names to local table names. The table name is written straight
        // into the SQL, so only these fixed names ever reach it.
        val tables = mapOf(
            "customers" to "Customer", "products" to "Product", "invoices" to "Invoice", "invoiceItems" to "InvoiceItem",
            "transactions" to "KhataTransaction", "expenses" to "BusinessExpense", "staffMembers" to "StaffMember", "capital" to "OwnerCapital"
        )
        // Unlike syncAllDataForUser, this builds its paths through userRoot, which gives the same
        // normalized user segment.
        val shops = "${userRoot(username)}/shops"
        val localShopIds = localIds("SELECT id FROM BusinessProfile")
        // The union of cloud shop keys and local shop ids, each taken once. Example: cloud keys
        // ["1","2","x"] and local {1,3} give "1","2","x","3".
        for (shop in (docKeys(shops) + localShopIds.map { it.toString() }).distinct()) {
            for ((collection, table) in tables) {
                // A shop key that is not a number, such as "x", gets an empty local set, so every
                // document in its collections is deleted.
                val local = shop.toIntOrNull()?.let { localIds("SELECT id FROM $table WHERE shopId = ?", it) }.orEmpty()
                // A document key that is not numeric gives null, and null is never in a set of
                // Int, so that document is deleted. Key "7" with local {5,7} is kept.
                docKeys("$shops/$shop/$collection").filter { it.toIntOrNull() !in local }
                    .forEach { httpDelete("$baseUrl/$shops/$shop/$collection/$it?key=$API_KEY") }
            }
            // The shop document goes only after its collections have been emptied. Local shops
            // such as "3" are never deleted, even when the cloud has no document for them.
            if (shop.toIntOrNull() !in localShopIds) httpDelete("$baseUrl/$shops/$shop?key=$API_KEY")
        }
    }

    /** The document keys of the collection at [path] below the documents root. */
    private fun docKeys(path: String): List<String> {
        // A failed listing, or one with no documents, gives an empty list. Callers then delete
        // nothing for that collection.
        val docs = httpGetAllPages("$baseUrl/$path?pageSize=1000&key=$API_KEY")?.optJSONArray("documents") ?: return emptyList()
        // Keys are the last segment of each document name and are returned as strings, so callers
        // decide how to treat non-numeric keys.
        return (0 until docs.length()).map { docs.getJSONObject(it).optString("name").substringAfterLast("/") }
    }

    /**
     * The shopId is bound only when given, so the SQL must have exactly one placeholder when a
     * shopId is passed and none when it is not. The id is read from the first column.
     */
    private fun localIds(sql: String, shopId: Int? = null): Set<Int> = DesktopDatabase.connection.use { connection ->
        connection.prepareStatement(sql).use { stmt ->
            shopId?.let { stmt.setInt(1, it) }
            stmt.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getInt(1)) } }
        }
    }

    /** "users/{name}" with the name trimmed, lowercased and encoded as the sync builds it. */
    private fun userRoot(username: String): String =
        "users/" + URLEncoder.encode(username.trim().lowercase(), "UTF-8").replace("+", "%20")

    // --- Firestore REST calls ---
    private fun httpGet(url: String): JSONObject? = try {
        // The request is a GET by default. The connect timeout and the read timeout are set
        // separately to 8 seconds each.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Any answer other than 2xx, or no answer, gives null, which leaves the local rows as they are.
        if (conn.responseCode in 200..299) JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) else null
    } catch (e: Exception) {
        // Exceptions from connecting, reading or parsing the JSON all give null, just as a non-2xx
        // status does.
        null
    }

    /** The list at [url] with the documents of every further page (nextPageToken) added; null if any page fails. */
    private fun httpGetAllPages(url: String): JSONObject? {
        // The first page's object collects the results. Example: a first page with 500 documents
        // and a token, then a second with 120 and no token, gives 620 documents.
        val all = httpGet(url) ?: return null
        var page: JSONObject = all
        // The loop ends when a page has no nextPageToken or an empty one. Each page holds at most
        // the pageSize that the caller put in the URL.
        while (page.optString("nextPageToken").isNotEmpty()) {
            // The token is URL-encoded and added with "&", since every URL passed in already has a
            // query string. A failed later page drops the pages already gathered and returns null.
            page = httpGet("$url&pageToken=${URLEncoder.encode(page.getString("nextPageToken"), "UTF-8")}") ?: return null
            // JSONObject.append creates the "documents" array if the first page had none, or adds
            // to it otherwise.
            page.optJSONArray("documents")?.forEach { all.append("documents", it) }
        }
        return all
    }

    private fun httpDelete(url: String): Boolean = try {
        // Reading responseCode sends the request. A status outside 2xx is logged with its code,
        // and an exception is logged with its message; both return false.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        (conn.responseCode in 200..299).also { if (!it) println("[CloudSync] delete failed: HTTP ${conn.responseCode}") }
    } catch (e: Exception) {
        println("[CloudSync] delete failed: ${e.message}")
        false
    }

    private suspend fun writeDoc(path: String, columns: List<Pair<String, Any?>>): Boolean = withContext(Dispatchers.IO) {
        try {
            // The path is relative to the documents root, e.g. users/ram/shops/1/customers/5.
            val conn = URL("$baseUrl/$path?key=$API_KEY").openConnection() as HttpURLConnection
            // HttpURLConnection refuses PATCH; Firestore takes a POST with this header as the PATCH
            // that creates the document or replaces its fields.
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            // Must be set before outputStream is used, or the connection will not send a request
            // body.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // The body is {"fields": {...}} in UTF-8. Every column is sent, so the stored document
            // ends up with exactly these fields.
            conn.outputStream.use { it.write(JSONObject().put("fields", toFields(columns)).toString().toByteArray(Charsets.UTF_8)) }
            (conn.responseCode in 200..299).also { if (!it) println("[CloudSync] write $path failed: HTTP ${conn.responseCode}") }
        } catch (e: Exception) {
            println("[CloudSync] write $path failed: ${e.message}")
            false
        }
    }

    /** Firestore typed values: integerValue as a decimal string, doubleValue, booleanValue, stringValue, nullValue. */
    private fun toFields(columns: List<Pair<String, Any?>>): JSONObject {
        // Example: ("id", 7) becomes {"integerValue":"7"}, ("rate", 12.5) becomes
        // {"doubleValue":12.5}, and ("isActive", true) becomes {"booleanValue":true}. Any other
        // type, a String included, is sent as stringValue through toString.
        val fields = JSONObject()
        for ((name, v) in columns) {
            fields.put(name, when (v) {
                // A null column, such as a transaction's missing invoiceId, is stored as
                // nullValue. value() reads that back as null.
                null -> JSONObject().put("nullValue", JSONObject.NULL)
                is Boolean -> JSONObject().put("booleanValue", v)
                is Int, is Long -> JSONObject().put("integerValue", v.toString())
                is Double -> JSONObject().put("doubleValue", v)
                else -> JSONObject().put("stringValue", v.toString())
            })
        }
        return fields
    }

    /**
     * Unwraps one typed field. A missing field, a nullValue, or any type not listed here gives
     * null.
     */
    private fun value(fields: JSONObject, key: String): Any? {
        val v = fields.optJSONObject(key) ?: return null
        return when {
            // integerValue arrives as a decimal string. "7" becomes 7L, and text that is not a
            // number becomes null.
            v.has("integerValue") -> v.get("integerValue").toString().toLongOrNull()
            v.has("doubleValue") -> v.optDouble("doubleValue")
            v.has("booleanValue") -> v.optBoolean("booleanValue")
            v.has("stringValue") -> v.optString("stringValue")
            else -> null
        }
    }

    /**
     * Any number is accepted: doubleValue 3.9 truncates to 3. A missing field, a string, or a
     * boolean gives 0.
     */
    private fun getLong(fields: JSONObject, key: String): Long = (value(fields, key) as? Number)?.toLong() ?: 0L
    /**
     * Narrowing with toInt keeps the low 32 bits of the Long. Ids and counts are expected to fit
     * in an Int.
     */
    private fun getInt(fields: JSONObject, key: String): Int = getLong(fields, key).toInt()
    /**
     * Integer fields convert too: integerValue 5 reads as 5.0. A non-number gives the default.
     */
    private fun getDouble(fields: JSONObject, key: String, default: Double = 0.0): Double = (value(fields, key) as? Number)?.toDouble() ?: default
    /**
     * Numbers and booleans are turned into text, so integerValue 7 reads as "7". Only a missing
     * field or a null value falls back to the default.
     */
    private fun getString(fields: JSONObject, key: String, default: String = ""): String = value(fields, key)?.toString() ?: default
    /**
     * Only a booleanValue counts. Any other type, including the integer 1, gives the default.
     */
    private fun getBool(fields: JSONObject, key: String, default: Boolean): Boolean = value(fields, key) as? Boolean ?: default

    /**
     * A document without "fields" yields an empty object, so every getter returns its default.
     */
    private fun fieldsOf(doc: JSONObject): JSONObject = doc.optJSONObject("fields") ?: JSONObject()

    /** The "id" field if positive, else the numeric tail of the document name, else 0. */
    private fun docId(doc: JSONObject): Int =
        getInt(fieldsOf(doc), "id").takeIf { it > 0 } ?: doc.optString("name").substringAfterLast("/").toIntOrNull() ?: 0

    // --- Rows as (column, value) pairs: the document fields of a push and the columns of an upsert ---
    private fun columns(p: BusinessProfile): List<Pair<String, Any?>> = listOf(
        "id" to p.id, "name" to p.name, "address" to p.address, "phone" to p.phone, "email" to p.email,
        "gstin" to p.gstin, "upiId" to p.upiId, "invoicePrefix" to p.invoicePrefix, "invoiceTerms" to p.invoiceTerms,
        "bankAccountNumber" to p.bankAccountNumber, "bankIfsc" to p.bankIfsc, "bankHolderName" to p.bankHolderName,
        "logoUri" to p.logoUri, "signatureUri" to p.signatureUri, "shopkeeperName" to p.shopkeeperName,
        "printPageSize" to p.printPageSize, "invoiceTemplate" to p.invoiceTemplate,
        "showShopAddress" to p.showShopAddress, "showShopPhone" to p.showShopPhone, "showShopEmail" to p.showShopEmail,
        "showShopGstin" to p.showShopGstin, "showCustomerAddress" to p.showCustomerAddress,
        "showCustomerPhone" to p.showCustomerPhone, "showCustomerGstin" to p.showCustomerGstin,
        "showItemHsn" to p.showItemHsn, "showItemSku" to p.showItemSku, "showGstColumn" to p.showGstColumn,
        "showGstSplit" to p.showGstSplit, "showItemDiscount" to p.showItemDiscount, "showDiscountRow" to p.showDiscountRow,
        "showTermsSection" to p.showTermsSection, "showLogoOnInvoice" to p.showLogoOnInvoice,
        "showBankDetailsOnInvoice" to p.showBankDetailsOnInvoice, "showInvoiceDate" to p.showInvoiceDate,
        "showInvoiceTime" to p.showInvoiceTime, "showQrOnInvoice" to p.showQrOnInvoice,
        "showProductPurchasePrice" to p.showProductPurchasePrice, "showProductTax" to p.showProductTax,
        "showProductHsn" to p.showProductHsn, "showProductSku" to p.showProductSku,
        "showProductCategory" to p.showProductCategory, "showServiceSac" to p.showServiceSac,
        "showServiceRates" to p.showServiceRates, "showServiceStaff" to p.showServiceStaff,
        "isAppLockEnabled" to p.isAppLockEnabled, "colorTheme" to p.colorTheme, "fontStyle" to p.fontStyle
    )

    /**
     * The pairs' order sets both the JSON field order and the SQL parameter order in
     * upsertLocally. The names are used unchanged as column names in the Customer table.
     */
    private fun columns(c: Customer): List<Pair<String, Any?>> = listOf(
        "id" to c.id, "shopId" to c.shopId, "name" to c.name, "phone" to c.phone, "address" to c.address,
        "gstin" to c.gstin, "khataBalance" to c.khataBalance, "email" to c.email
    )

    /**
     * Product's columns include service fields, such as the rates, duration and assigned staff,
     * next to the stock fields. The parse function reads each of them back by the same name.
     */
    private fun columns(p: Product): List<Pair<String, Any?>> = listOf(
        "id" to p.id, "shopId" to p.shopId, "name" to p.name, "rate" to p.rate, "purchasePrice" to p.purchasePrice,
        "taxPercentage" to p.taxPercentage, "sku" to p.sku, "hsnCode" to p.hsnCode, "currentStock" to p.currentStock,
        "unit" to p.unit, "type" to p.type, "sacCode" to p.sacCode, "category" to p.category,
        "hourlyRate" to p.hourlyRate, "dailyRate" to p.dailyRate, "estimatedTime" to p.estimatedTime,
        "durationUnit" to p.durationUnit, "assignedStaff" to p.assignedStaff, "isActive" to p.isActive
    )

    /**
     * Invoice totals, such as tax, discount and balance, are stored as the computed values.
     * Nothing here recomputes them from the items.
     */
    private fun columns(i: Invoice): List<Pair<String, Any?>> = listOf(
        "id" to i.id, "shopId" to i.shopId, "billNumber" to i.billNumber, "customerId" to i.customerId,
        "customerName" to i.customerName, "customerPhone" to i.customerPhone, "date" to i.date,
        "subTotal" to i.subTotal, "discountType" to i.discountType, "discountValue" to i.discountValue,
        "discountAmount" to i.discountAmount, "taxPercentage" to i.taxPercentage, "taxAmount" to i.taxAmount,
        "cgstAmount" to i.cgstAmount, "sgstAmount" to i.sgstAmount, "grandTotal" to i.grandTotal,
        "amountPaid" to i.amountPaid, "balanceDue" to i.balanceDue, "paymentMode" to i.paymentMode,
        "status" to i.status, "type" to i.type, "staffName" to i.staffName, "shareToken" to i.shareToken,
        "isShareActive" to i.isShareActive, "termsNotes" to i.termsNotes
    )

    /**
     * shopId is written even though parseInvoiceItem takes the shop from the path, so both the
     * cloud document and the local row carry it.
     */
    private fun columns(i: InvoiceItem): List<Pair<String, Any?>> = listOf(
        "id" to i.id, "invoiceId" to i.invoiceId, "shopId" to i.shopId, "productId" to i.productId,
        "productName" to i.productName, "quantity" to i.quantity, "rate" to i.rate, "taxPercentage" to i.taxPercentage,
        "taxAmount" to i.taxAmount, "totalPrice" to i.totalPrice, "hsnCode" to i.hsnCode, "sku" to i.sku,
        "unit" to i.unit, "itemType" to i.itemType
    )

    /**
     * invoiceId may be null. It is written as nullValue in the cloud, and parseKhataTransaction
     * turns anything that is not a number back into null.
     */
    private fun columns(t: KhataTransaction): List<Pair<String, Any?>> = listOf(
        "id" to t.id, "shopId" to t.shopId, "customerId" to t.customerId, "date" to t.date, "type" to t.type,
        "amount" to t.amount, "description" to t.description, "invoiceId" to t.invoiceId
    )

    private fun columns(e: BusinessExpense): List<Pair<String, Any?>> = listOf(
        "id" to e.id, "shopId" to e.shopId, "title" to e.title, "category" to e.category, "amount" to e.amount,
        "date" to e.date, "notes" to e.notes
    )

    /**
     * Staff rows are pushed with every column, passcodePin and permissions included, as string
     * fields.
     */
    private fun columns(s: StaffMember): List<Pair<String, Any?>> = listOf(
        "id" to s.id, "shopId" to s.shopId, "name" to s.name, "phone" to s.phone, "role" to s.role,
        "passcodePin" to s.passcodePin, "permissions" to s.permissions, "salary" to s.salary,
        "salaryType" to s.salaryType, "isActive" to s.isActive, "createdAt" to s.createdAt
    )

    /**
     * These pairs are used both for capital documents and for the OwnerCapital table's columns.
     */
    private fun columns(r: OwnerCapitalRecord): List<Pair<String, Any?>> = listOf(
        "id" to r.id, "shopId" to r.shopId, "amount" to r.amount, "type" to r.type, "date" to r.date,
        "paymentMode" to r.paymentMode, "notes" to r.notes, "createdBy" to r.createdBy
    )

    // --- Documents back to rows; the shop comes from the path being synced ---
    private fun parseBusinessProfile(f: JSONObject, id: Int): BusinessProfile {
        // A default BusinessProfile supplies the fallback for every field that has one. Example: a
        // document without printPageSize gets d.printPageSize. The other string fields fall back
        // to "".
        val d = BusinessProfile()
        return BusinessProfile(
            id = id, name = getString(f, "name", d.name), address = getString(f, "address"), phone = getString(f, "phone"),
            email = getString(f, "email"), gstin = getString(f, "gstin"), upiId = getString(f, "upiId"),
            invoicePrefix = getString(f, "invoicePrefix", d.invoicePrefix), invoiceTerms = getString(f, "invoiceTerms", d.invoiceTerms),
            bankAccountNumber = getString(f, "bankAccountNumber"), bankIfsc = getString(f, "bankIfsc"),
            bankHolderName = getString(f, "bankHolderName"), logoUri = getString(f, "logoUri"),
            signatureUri = getString(f, "signatureUri"), shopkeeperName = getString(f, "shopkeeperName"),
            printPageSize = getString(f, "printPageSize", d.printPageSize), invoiceTemplate = getString(f, "invoiceTemplate", d.invoiceTemplate),
            showShopAddress = getBool(f, "showShopAddress", d.showShopAddress), showShopPhone = getBool(f, "showShopPhone", d.showShopPhone),
            showShopEmail = getBool(f, "showShopEmail", d.showShopEmail), showShopGstin = getBool(f, "showShopGstin", d.showShopGstin),
            showCustomerAddress = getBool(f, "showCustomerAddress", d.showCustomerAddress),
            showCustomerPhone = getBool(f, "showCustomerPhone", d.showCustomerPhone),
            showCustomerGstin = getBool(f, "showCustomerGstin", d.showCustomerGstin),
            showItemHsn = getBool(f, "showItemHsn", d.showItemHsn), showItemSku = getBool(f, "showItemSku", d.showItemSku),
            showGstColumn = getBool(f, "showGstColumn", d.showGstColumn), showGstSplit = getBool(f, "showGstSplit", d.showGstSplit),
            showItemDiscount = getBool(f, "showItemDiscount", d.showItemDiscount), showDiscountRow = getBool(f, "showDiscountRow", d.showDiscountRow),
            showTermsSection = getBool(f, "showTermsSection", d.showTermsSection), showLogoOnInvoice = getBool(f, "showLogoOnInvoice", d.showLogoOnInvoice),
            showBankDetailsOnInvoice = getBool(f, "showBankDetailsOnInvoice", d.showBankDetailsOnInvoice),
            showInvoiceDate = getBool(f, "showInvoiceDate", d.showInvoiceDate), showInvoiceTime = getBool(f, "showInvoiceTime", d.showInvoiceTime),
            showQrOnInvoice = getBool(f, "showQrOnInvoice", d.showQrOnInvoice),
            showProductPurchasePrice = getBool(f, "showProductPurchasePrice", d.showProductPurchasePrice),
            showProductTax = getBool(f, "showProductTax", d.showProductTax), showProductHsn = getBool(f, "showProductHsn", d.showProductHsn),
            showProductSku = getBool(f, "showProductSku", d.showProductSku), showProductCategory = getBool(f, "showProductCategory", d.showProductCategory),
            showServiceSac = getBool(f, "showServiceSac", d.showServiceSac), showServiceRates = getBool(f, "showServiceRates", d.showServiceRates),
            showServiceStaff = getBool(f, "showServiceStaff", d.showServiceStaff), isAppLockEnabled = getBool(f, "isAppLockEnabled", d.isAppLockEnabled),
            colorTheme = getString(f, "colorTheme", d.colorTheme), fontStyle = getString(f, "fontStyle", d.fontStyle)
        )
    }

    /**
     * The shop id comes from the path being synced, never from the document's shopId field.
     */
    private fun parseCustomer(doc: JSONObject, shopId: Int): Customer {
        val f = fieldsOf(doc)
        return Customer(
            id = docId(doc), shopId = shopId, name = getString(f, "name"), phone = getString(f, "phone"),
            address = getString(f, "address"), gstin = getString(f, "gstin"), khataBalance = getDouble(f, "khataBalance"),
            email = getString(f, "email")
        )
    }

    /**
     * Missing fields fall back to these defaults: unit "piece", type "PRODUCT", durationUnit
     * "Hour", isActive true, and 0.0 for the amounts.
     */
    private fun parseProduct(doc: JSONObject, shopId: Int): Product {
        val f = fieldsOf(doc)
        return Product(
            id = docId(doc), shopId = shopId, name = getString(f, "name"), rate = getDouble(f, "rate"),
            purchasePrice = getDouble(f, "purchasePrice"), taxPercentage = getDouble(f, "taxPercentage"), sku = getString(f, "sku"),
            hsnCode = getString(f, "hsnCode"), currentStock = getDouble(f, "currentStock"), unit = getString(f, "unit", "piece"),
            type = getString(f, "type", "PRODUCT"), sacCode = getString(f, "sacCode"), category = getString(f, "category"),
            hourlyRate = getDouble(f, "hourlyRate"), dailyRate = getDouble(f, "dailyRate"), estimatedTime = getDouble(f, "estimatedTime"),
            durationUnit = getString(f, "durationUnit", "Hour"), assignedStaff = getString(f, "assignedStaff"),
            isActive = getBool(f, "isActive", true)
        )
    }

    /**
     * Missing text fields fall back to discountType "FLAT", paymentMode "CASH", status "PAID" and
     * type "BILL". A missing date reads as 0.
     */
    private fun parseInvoice(doc: JSONObject, shopId: Int): Invoice {
        val f = fieldsOf(doc)
        return Invoice(
            id = docId(doc), shopId = shopId, billNumber = getString(f, "billNumber"), customerId = getInt(f, "customerId"),
            customerName = getString(f, "customerName"), customerPhone = getString(f, "customerPhone"), date = getLong(f, "date"),
            subTotal = getDouble(f, "subTotal"), discountType = getString(f, "discountType", "FLAT"),
            discountValue = getDouble(f, "discountValue"), discountAmount = getDouble(f, "discountAmount"),
            taxPercentage = getDouble(f, "taxPercentage"), taxAmount = getDouble(f, "taxAmount"), cgstAmount = getDouble(f, "cgstAmount"),
            sgstAmount = getDouble(f, "sgstAmount"), grandTotal = getDouble(f, "grandTotal"), amountPaid = getDouble(f, "amountPaid"),
            balanceDue = getDouble(f, "balanceDue"), paymentMode = getString(f, "paymentMode", "CASH"),
            status = getString(f, "status", "PAID"), type = getString(f, "type", "BILL"), staffName = getString(f, "staffName"),
            shareToken = getString(f, "shareToken"), isShareActive = getBool(f, "isShareActive", false),
            termsNotes = getString(f, "termsNotes")
        )
    }

    /**
     * quantity defaults to 1.0, not 0. A missing invoiceId gives 0, and unless an Invoice with id
     * 0 exists, the orphan delete then removes the item.
     */
    private fun parseInvoiceItem(doc: JSONObject, shopId: Int): InvoiceItem {
        val f = fieldsOf(doc)
        return InvoiceItem(
            id = docId(doc), invoiceId = getInt(f, "invoiceId"), shopId = shopId, productId = getInt(f, "productId"),
            productName = getString(f, "productName"), quantity = getDouble(f, "quantity", 1.0), rate = getDouble(f, "rate"),
            taxPercentage = getDouble(f, "taxPercentage"), taxAmount = getDouble(f, "taxAmount"), totalPrice = getDouble(f, "totalPrice"),
            hsnCode = getString(f, "hsnCode"), sku = getString(f, "sku"), unit = getString(f, "unit", "piece"),
            itemType = getString(f, "itemType", "PRODUCT")
        )
    }

    /**
     * invoiceId is null unless the field holds a number. Example: nullValue or a missing field
     * gives null, while integerValue "12" gives 12.
     */
    private fun parseKhataTransaction(doc: JSONObject, shopId: Int): KhataTransaction {
        val f = fieldsOf(doc)
        return KhataTransaction(
            id = docId(doc), shopId = shopId, customerId = getInt(f, "customerId"), date = getLong(f, "date"),
            type = getString(f, "type"), amount = getDouble(f, "amount"), description = getString(f, "description"),
            invoiceId = if (value(f, "invoiceId") is Number) getInt(f, "invoiceId") else null
        )
    }

    /**
     * A missing category reads as "General".
     */
    private fun parseExpense(doc: JSONObject, shopId: Int): BusinessExpense {
        val f = fieldsOf(doc)
        return BusinessExpense(
            id = docId(doc), shopId = shopId, title = getString(f, "title"), category = getString(f, "category", "General"),
            amount = getDouble(f, "amount"), date = getLong(f, "date"), notes = getString(f, "notes")
        )
    }

    /**
     * Missing fields fall back to role "BILLING_OPERATOR", passcodePin "1234", permissions
     * "CREATE_BILL", salaryType "MONTHLY" and isActive true.
     */
    private fun parseStaff(doc: JSONObject, shopId: Int): StaffMember {
        val f = fieldsOf(doc)
        return StaffMember(
            id = docId(doc), shopId = shopId, name = getString(f, "name"), phone = getString(f, "phone"),
            role = getString(f, "role", "BILLING_OPERATOR"), passcodePin = getString(f, "passcodePin", "1234"),
            permissions = getString(f, "permissions", "CREATE_BILL"), salary = getDouble(f, "salary"),
            salaryType = getString(f, "salaryType", "MONTHLY"), isActive = getBool(f, "isActive", true), createdAt = getLong(f, "createdAt")
        )
    }

    /**
     * A missing paymentMode reads as "CASH". type and createdBy fall back to "".
     */
    private fun parseCapital(doc: JSONObject, shopId: Int): OwnerCapitalRecord {
        val f = fieldsOf(doc)
        return OwnerCapitalRecord(
            id = docId(doc), shopId = shopId, amount = getDouble(f, "amount"), type = getString(f, "type"), date = getLong(f, "date"),
            paymentMode = getString(f, "paymentMode", "CASH"), notes = getString(f, "notes"), createdBy = getString(f, "createdBy")
        )
    }

    // --- Local writes: insert the row, or update it in place when its id exists ---
    private suspend fun saveBusinessProfileLocally(profile: BusinessProfile) {
        updateBusinessProfileDb(profile)
    }

    /** Column names come from columns(...) above, never from a document; values are bound as parameters. */
    private fun upsertLocally(table: String, columns: List<Pair<String, Any?>>) {
        // Example for Customer: INSERT INTO Customer (id, shopId, name, ...) VALUES (?, ?, ?, ...)
        // ON CONFLICT(id) DO UPDATE SET shopId = excluded.shopId, name = excluded.name, and so on.
        // The table needs a unique key on id for ON CONFLICT(id) to apply.
        val names = columns.map { it.first }
        val sql = "INSERT INTO $table (${names.joinToString()}) VALUES (${names.joinToString { "?" }}) " +
            "ON CONFLICT(id) DO UPDATE SET ${names.filter { it != "id" }.joinToString { "$it = excluded.$it" }}"
        // Each upsert uses and closes its own connection, so every document is written as its own
        // statement.
        DesktopDatabase.connection.use { connection ->
            connection.prepareStatement(sql).use { stmt ->
                columns.forEachIndexed { index, (_, v) -> stmt.setObject(index + 1, if (v is Boolean) (if (v) 1 else 0) else v) }
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Each wrapper pairs a table name with the matching columns list. OwnerCapitalRecord goes to
     * the table named OwnerCapital, the same name the capital cleanup queries.
     */
    private fun upsertCustomerLocally(customer: Customer) = upsertLocally("Customer", columns(customer))
    private fun upsertProductLocally(product: Product) = upsertLocally("Product", columns(product))
    private fun upsertInvoiceLocally(invoice: Invoice) = upsertLocally("Invoice", columns(invoice))
    private fun upsertInvoiceItemLocally(item: InvoiceItem) = upsertLocally("InvoiceItem", columns(item))
    private fun upsertTransactionLocally(tx: KhataTransaction) = upsertLocally("KhataTransaction", columns(tx))
    private fun upsertExpenseLocally(expense: BusinessExpense) = upsertLocally("BusinessExpense", columns(expense))
    private fun upsertStaffLocally(staff: StaffMember) = upsertLocally("StaffMember", columns(staff))
    private fun upsertCapitalLocally(record: OwnerCapitalRecord) = upsertLocally("OwnerCapital", columns(record))
}
