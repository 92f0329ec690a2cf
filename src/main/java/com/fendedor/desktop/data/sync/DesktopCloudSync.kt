package com.fendedor.desktop.data.sync

import com.fendedor.desktop.data.db.DesktopDatabase
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DesktopCloudSync {
    suspend fun syncAllDataForUser(username: String, pushLocal: Boolean): SyncSummary = withContext(Dispatchers.IO) {
        // The name is trimmed and lowercased, so " Ram " and "ram" map to the same cloud path. The
        // summary still reports the raw username.
        val cleanUser = username.trim().lowercase()
        // A blank name is rejected before any network or database work is done.
        if (cleanUser.isBlank()) {
            return@withContext SyncSummary(
                isSuccess = false, username = username,
                message = "No valid username provided for sync."
            )
        }

        try {
            // URLEncoder produces form encoding, which turns spaces into "+". Replacing "+" with
            // "%20" makes the name valid inside a URL path segment.
            val encodedUser = URLEncoder.encode(cleanUser, "UTF-8").replace("+", "%20")
            
            // 1. Fetch Business Profiles from Cloud
            val profilesUrl = "$baseUrl/users/$encodedUser/shops?pageSize=50&key=$API_KEY"
            val profileJson = httpGet(profilesUrl)
            var profilesLoaded = 0
            var customersLoaded = 0
            var productsLoaded = 0
            var invoicesLoaded = 0
            var transactionsLoaded = 0
            var expensesLoaded = 0
            var staffMembersLoaded = 0
            
            val loadedBusinessIds = mutableListOf<Int>()
            if (profileJson != null) {
                val documents = profileJson.optJSONArray("documents")
                if (documents != null && documents.length() > 0) {
                    for (index in 0 until documents.length()) {
                        val doc = documents.getJSONObject(index)
                        val fields = doc.optJSONObject("fields") ?: JSONObject()
                        val docPath = doc.optString("name", "")
                        val docKey = docPath.substringAfterLast("/")
                        val id = getInt(fields, "id")
                        // Id resolution order: the "id" field if positive, else the numeric tail
                        // of the document path, else 1. For example, a path ending in "/7" with no
                        // id field gives 7, and a non-numeric tail gives 1.
                        val sId = if (id > 0) id else docKey.toIntOrNull() ?: 1
                        
                        // A shop marked as deleted locally is removed from the cloud instead of
                        // being re-imported. It is also kept out of loadedBusinessIds, so none of
                        // its children are fetched.
                        if (deletedShopIds.contains(sId)) {
                            // Purge from cloud to clear the zombie doc
                            val deleteUrl = "$baseUrl/users/$encodedUser/shops/$sId?key=$API_KEY"
                            httpDelete(deleteUrl)
                            continue
                        }

                        loadedBusinessIds.add(sId)
                        val bp = parseBusinessProfile(fields, sId)
                        saveBusinessProfileLocally(bp)
                        profilesLoaded++
                    }
                    
                    // PURGE LOCAL: Delete businesses that are in the local database but no longer in cloud
                    if (loadedBusinessIds.isNotEmpty()) {
                        DesktopDatabase.connection.use { connection ->
                            val localBizIds = mutableListOf<Int>()
                            connection.prepareStatement("SELECT id FROM BusinessProfile").use { stmt ->
                                stmt.executeQuery().use { rs ->
                                    while (rs.next()) {
                                        localBizIds.add(rs.getInt("id"))
                                    }
                                }
                            }
                            for (id in localBizIds) {
                                // The size check keeps the last local business: with one local
                                // row, nothing is purged even when the cloud list lacks its id.
                                // With several, every id the cloud did not return is removed along
                                // with all its shop-scoped rows.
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
                    // An empty profile list falls back to shop 1, so its child collections are
                    // still fetched and reconciled.
                    loadedBusinessIds.add(1)
                }
            } else {
                // A failed profile fetch (null response) also falls back to shop 1. The per-shop
                // steps then run against the cloud data for that id.
                loadedBusinessIds.add(1)
            }

            // Each shop's collections are fetched in a fixed order: customers, products, invoices,
            // items, transactions, expenses, staff, capital. Items come after invoices, so the
            // orphan cleanup below sees this round's invoice set.
            for (shopId in loadedBusinessIds) {
                // 2. Fetch Customers
                val customersUrl = "$baseUrl/users/$encodedUser/shops/$shopId/customers?pageSize=500&key=$API_KEY"
                val customersJson = httpGet(customersUrl)
                // Reconciliation runs only when the fetch returned a body. A null response leaves
                // local customers untouched. A body without "documents" leaves cloudCustomerIds
                // empty, so every local customer of this shop is deleted.
                if (customersJson != null) {
                    val cloudCustomerIds = mutableSetOf<Int>()
                    val customersDocs = customersJson.optJSONArray("documents")
                    if (customersDocs != null) {
                        for (index in 0 until customersDocs.length()) {
                            // A failure while parsing or saving one document is logged and
                            // skipped, and the loop goes on. Its id is not added to the keep-set,
                            // so the matching local row is deleted by the cleanup.
                            try {
                                val doc = customersDocs.getJSONObject(index)
                                val customer = parseCustomer(doc, shopId)
                                // Documents that parse to an id of 0 or less are skipped. They are
                                // neither counted nor added to the keep-set, so a local row with
                                // such an id is deleted by the cleanup below.
                                if (customer.id > 0) {
                                    cloudCustomerIds.add(customer.id)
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
                                while (rs.next()) localIds.add(rs.getInt("id"))
                                for (localId in localIds) {
                                    // Deleting a customer also removes its khata transactions,
                                    // since they are keyed by customerId.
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
                val productsJson = httpGet(productsUrl)
                if (productsJson != null) {
                    val cloudProductIds = mutableSetOf<Int>()
                    val productsDocs = productsJson.optJSONArray("documents")
                    if (productsDocs != null) {
                        for (index in 0 until productsDocs.length()) {
                            try {
                                val doc = productsDocs.getJSONObject(index)
                                val product = parseProduct(doc, shopId)
                                // This check comes before the id>0 check. A deleted product is
                                // removed from the cloud and is not added to cloudProductIds, so
                                // the cleanup also drops any local copy.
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
                val invoicesJson = httpGet(invoicesUrl)
                if (invoicesJson != null) {
                    val cloudInvoiceIds = mutableSetOf<Int>()
                    val invoicesDocs = invoicesJson.optJSONArray("documents")
                    if (invoicesDocs != null) {
                        for (index in 0 until invoicesDocs.length()) {
                            try {
                                val doc = invoicesDocs.getJSONObject(index)
                                val invoice = parseInvoice(doc, shopId)
                                if (invoice.id > 0) {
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
                                    // Deleting an invoice also clears its items and the khata
                                    // transactions linked by invoiceId. Otherwise those rows would
                                    // outlive the bill.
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
                val itemsJson = httpGet(itemsUrl)
                if (itemsJson != null) {
                    val itemsDocs = itemsJson.optJSONArray("documents")
                    if (itemsDocs != null) {
                        for (index in 0 until itemsDocs.length()) {
                            try {
                                val doc = itemsDocs.getJSONObject(index)
                                // Invoice items have no keep-set. They are only upserted, and
                                // stale items are removed solely through the orphan sweep on
                                // invoiceId below.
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
                val txsJson = httpGet(txsUrl)
                if (txsJson != null) {
                    val cloudTxIds = mutableSetOf<Int>()
                    val txsDocs = txsJson.optJSONArray("documents")
                    if (txsDocs != null) {
                        for (index in 0 until txsDocs.length()) {
                            try {
                                val doc = txsDocs.getJSONObject(index)
                                val tx = parseKhataTransaction(doc, shopId)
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
                val expensesJson = httpGet(expensesUrl)
                if (expensesJson != null) {
                    val cloudExpIds = mutableSetOf<Int>()
                    val expensesDocs = expensesJson.optJSONArray("documents")
                    if (expensesDocs != null) {
                        for (index in 0 until expensesDocs.length()) {
                            try {
                                val doc = expensesDocs.getJSONObject(index)
                                val exp = parseExpense(doc, shopId)
                                // An expense marked as deleted locally is removed from the cloud
                                // rather than restored, and is left out of cloudExpIds.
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
                val staffJson = httpGet(staffUrl)
                if (staffJson != null) {
                    // Unlike the other keep-sets this one is a List, so membership checks are
                    // linear. The results are the same as with a set.
                    val cloudStaffIds = mutableListOf<Int>()
                    val staffDocs = staffJson.optJSONArray("documents")
                    if (staffDocs != null) {
                        for (index in 0 until staffDocs.length()) {
                            try {
                                val doc = staffDocs.getJSONObject(index)
                                val sm = parseStaff(doc, shopId)
                                // A staff member marked as deleted locally is removed from the
                                // cloud and skipped, so the cleanup also removes it locally.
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
                val capJson = httpGet(capUrl)
                // Capital records are only upserted. No local capital is ever deleted here, even
                // if it is missing from the cloud.
                if (capJson != null) {
                    val capDocs = capJson.optJSONArray("documents")
                    if (capDocs != null) {
                        for (index in 0 until capDocs.length()) {
                            try {
                                val doc = capDocs.getJSONObject(index)
                                val cap = parseCapital(doc, shopId)
                                upsertCapitalLocally(cap)
                            } catch (e: Exception) {
                                println("Error syncing capital #$index: ${e.message}")
                            }
                        }
                    }
                }
            }

            // Final Step: Push Local to Cloud (if requested)
            if (pushLocal) {
                try {
                    pushAllLocalData(cleanUser)
                } catch (e: Exception) {
                    println("Push to cloud error: ${e.message}")
                }
            }

            // The counts cover only documents accepted in this run across all shops. Skipped,
            // failed or deleted-zombie documents are not counted.
            SyncSummary(
                isSuccess = true,
                username = username,
                profilesLoaded = profilesLoaded,
                customersLoaded = customersLoaded,
                productsLoaded = productsLoaded,
                invoicesLoaded = invoicesLoaded,
                transactionsLoaded = transactionsLoaded,
                expensesLoaded = expensesLoaded,
                staffMembersLoaded = staffMembersLoaded,
                message = "Cloud sync completed: $customersLoaded customers, $productsLoaded items, $invoicesLoaded bills loaded."
            )
        } catch (e: Exception) {
            // Any exception escaping the pull phase, including database errors, ends the whole
            // sync as failed. Steps already committed, such as earlier shops, stay applied.
            SyncSummary(
                isSuccess = false, username = username, message = "Sync failed: ${e.message ?: "Network error"}"
            )
        }
    }

}
