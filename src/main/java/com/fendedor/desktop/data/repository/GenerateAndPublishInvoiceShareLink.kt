/*
 * Publishes an invoice as a shared document in a Firestore collection through the REST API and
 * then records the share in the local database. The function reuses or makes a token and reads the
 * shop profile and the logged-in user. It encodes the invoice and its items as Firestore typed
 * field values and writes them to the sharedInvoices document named by the token. Only after a 2xx
 * reply does it store the token in the local Invoice row and return the link. Failures come back
 * as Result.failure, not as thrown exceptions.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.InvoiceItem
import com.fendedor.desktop.data.sync.CloudEndpoints
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs on the IO dispatcher because it does blocking network and JDBC work. The returned string is
 * the public link built from the token.
 */
internal suspend fun DesktopRepository.publishInvoiceShareLinkDb(
    invoice: Invoice,
    items: List<InvoiceItem>
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // An existing token is reused, so republishing writes the same document and an earlier
        // link keeps working. Otherwise the 32 hex digits of a random UUID lose their dashes and
        // are cut to the first 16.
        val token = if (invoice.shareToken.isNotBlank()) invoice.shareToken else UUID.randomUUID().toString().replace("-", "").take(16)

        // Fetch business profile & user info
        val profile = getBusinessProfile(invoice.shopId)
        val localLoggedInUser = DesktopFirebaseAuth.getLocalLoggedInUser()
        // With no local logged-in user, the document carries a fixed fallback username instead of
        // null.
        val username = localLoggedInUser?.username ?: "sunrise"

        // Compose Firestore document structure JSON
        val fieldsMap = JSONObject()
        fieldsMap.put("token", JSONObject().put("stringValue", token))
        fieldsMap.put("active", JSONObject().put("booleanValue", true))
        // The Firestore REST format wants 64-bit integers as decimal strings under integerValue,
        // so ids and epoch-millisecond dates are converted with toString, while amounts go in as
        // numbers under doubleValue.
        fieldsMap.put("invoiceId", JSONObject().put("integerValue", invoice.id.toString()))
        fieldsMap.put("billNumber", JSONObject().put("stringValue", invoice.billNumber))
        fieldsMap.put("date", JSONObject().put("integerValue", invoice.date.toString()))
        fieldsMap.put("type", JSONObject().put("stringValue", invoice.type))
        fieldsMap.put("status", JSONObject().put("stringValue", invoice.status))
        // A blank shop name is replaced by a fixed default, so the shared document always has a
        // shop name.
        fieldsMap.put("shopName", JSONObject().put("stringValue", if (profile.name.isBlank()) "Sunrise Store" else profile.name))
        fieldsMap.put("shopPhone", JSONObject().put("stringValue", profile.phone))
        fieldsMap.put("shopAddress", JSONObject().put("stringValue", profile.address))
        fieldsMap.put("shopGstin", JSONObject().put("stringValue", profile.gstin))
        fieldsMap.put("customerName", JSONObject().put("stringValue", invoice.customerName))
        fieldsMap.put("subTotal", JSONObject().put("doubleValue", invoice.subTotal))
        fieldsMap.put("discount", JSONObject().put("doubleValue", invoice.discountAmount))
        fieldsMap.put("discountType", JSONObject().put("stringValue", invoice.discountType))
        fieldsMap.put("taxPercentage", JSONObject().put("doubleValue", invoice.taxPercentage))
        fieldsMap.put("taxAmount", JSONObject().put("doubleValue", invoice.taxAmount))
        fieldsMap.put("grandTotal", JSONObject().put("doubleValue", invoice.grandTotal))
        fieldsMap.put("amountPaid", JSONObject().put("doubleValue", invoice.amountPaid))
        fieldsMap.put("balanceDue", JSONObject().put("doubleValue", invoice.balanceDue))
        fieldsMap.put("paymentMode", JSONObject().put("stringValue", invoice.paymentMode))
        fieldsMap.put("termsNotes", JSONObject().put("stringValue", invoice.termsNotes))
        fieldsMap.put("username", JSONObject().put("stringValue", username))
        // createdAt is this call's clock time, so it is refreshed every time the invoice is
        // published again.
        fieldsMap.put("createdAt", JSONObject().put("integerValue", System.currentTimeMillis().toString()))

        // Build items array
        val jsonItemsArray = JSONArray()
        // Each item becomes a mapValue whose fields use the same typed encoding. An empty list
        // gives an arrayValue with an empty values array.
        items.forEach { item ->
            val itemFields = JSONObject()
            itemFields.put("id", JSONObject().put("integerValue", item.id.toString()))
            itemFields.put("productName", JSONObject().put("stringValue", item.productName))
            itemFields.put("quantity", JSONObject().put("doubleValue", item.quantity))
            itemFields.put("unit", JSONObject().put("stringValue", item.unit))
            itemFields.put("rate", JSONObject().put("doubleValue", item.rate))
            itemFields.put("taxPercentage", JSONObject().put("doubleValue", item.taxPercentage))
            itemFields.put("taxAmount", JSONObject().put("doubleValue", item.taxAmount))
            itemFields.put("totalPrice", JSONObject().put("doubleValue", item.totalPrice))
            itemFields.put("hsnCode", JSONObject().put("stringValue", item.hsnCode))
            itemFields.put("sku", JSONObject().put("stringValue", item.sku))
            itemFields.put("itemType", JSONObject().put("stringValue", item.itemType))
            
            val mapValue = JSONObject()
            mapValue.put("fields", itemFields)
            jsonItemsArray.put(JSONObject().put("mapValue", mapValue))
        }
        fieldsMap.put("items", JSONObject().put("arrayValue", JSONObject().put("values", jsonItemsArray)))

        val requestBodyJson = JSONObject()
        requestBodyJson.put("fields", fieldsMap)

        // Send REST call to Firebase Firestore API
        val endpoint = "${CloudEndpoints.firestoreBase}/sharedInvoices/$token?key=${CloudEndpoints.API_KEY}"
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        // PATCH on a named document path creates it if absent and replaces the listed fields if
        // present. HttpURLConnection refuses PATCH, so it goes as a POST with the override header.
        conn.requestMethod = "POST" // Insert/update document
        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // Connect and read each time out after 8 seconds; a timeout throws and is returned through
        // the catch as a failure.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000

        conn.outputStream.use { os ->
            val input = requestBodyJson.toString().toByteArray(Charsets.UTF_8)
            os.write(input, 0, input.size)
        }

        // Reading responseCode completes the request and blocks until the reply arrives.
        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            // Mark the invoice as shared in the local database
            val sql = "UPDATE Invoice SET shareToken = ?, isShareActive = 1 WHERE id = ?"
            // The local row is updated only after the remote write succeeded, so isShareActive is
            // set only for invoices whose document was written. If this SQL throws, the catch
            // returns a failure even though the upload went through.
            DesktopDatabase.getConnection().use { c ->
                c.prepareStatement(sql).use { stmt ->
                    stmt.setString(1, token)
                    stmt.setInt(2, invoice.id)
                    stmt.executeUpdate()
                }
            }
            
            val shareUrl = "https://share.example/invoice/$token"
            Result.success(shareUrl)
        } else {
            // The server's error body is used when present; otherwise the message falls back to
            // the status alone, e.g. "HTTP 403".
            val errorMsg = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $responseCode"
            Result.failure(Exception("Failed to upload shared invoice: $errorMsg"))
        }
    } catch (e: Exception) {
        // Covers malformed URLs, I/O errors, timeouts and SQL errors alike, so callers only need
        // to inspect the Result.
        Result.failure(e)
    }
}
