package com.fendedor.desktop.data.license

import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.sync.CloudEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The trial and licence state kept in the AppLicense row (id 1). The trial counts from the first
 * start; only the licence server's confirmation marks the licence activated.
 */
object DesktopLicenseManager {

    fun getLicenseInfo(): AppLicenseInfo = DesktopDatabase.connection.use { db ->
        val stored = db.prepareStatement("SELECT * FROM AppLicense WHERE id = 1").use { stmt ->
            val rs = stmt.executeQuery()
            if (!rs.next()) null else AppLicenseInfo(
                id = 1,
                firstInstallTime = rs.getLong("firstInstallTime"),
                trialDays = rs.getInt("trialDays"),
                activationKey = rs.getString("activationKey") ?: "",
                linkedUsername = rs.getString("linkedUsername") ?: "",
                subscriptionPlan = rs.getString("subscriptionPlan") ?: "FREE",
                subscriptionValidUntil = rs.getLong("subscriptionValidUntil"),
                isActivated = rs.getInt("isActivated") == 1,
                lastVerifiedTime = rs.getLong("lastVerifiedTime")
            )
        }
        if (stored != null) return@use stored
        val fresh = AppLicenseInfo(firstInstallTime = System.currentTimeMillis())
        db.prepareStatement("INSERT OR IGNORE INTO AppLicense (id, firstInstallTime, trialDays) VALUES (1, ?, ?)").use { stmt ->
            stmt.setLong(1, fresh.firstInstallTime)
            stmt.setInt(2, fresh.trialDays)
            stmt.executeUpdate()
        }
        fresh
    }

    suspend fun activateWithKey(code: String): Result<AppLicenseInfo> {
        val key = code.trim()
        if (key.isBlank()) return Result.failure(Exception("Please enter an activation code."))
        return askServer("activateLicense", key)
    }

    suspend fun refreshSubscriptionFromCloud(): Result<AppLicenseInfo> =
        askServer("refreshSubscription", getLicenseInfo().activationKey)

    /** Posts the key and the signed-in username; the stored licence changes only on a 2xx answer. */
    private suspend fun askServer(function: String, key: String): Result<AppLicenseInfo> = withContext(Dispatchers.IO) {
        try {
            val username = DesktopFirebaseAuth.getLocalLoggedInUser()?.username ?: ""
            val body = JSONObject().put("activationKey", key).put("username", username)
            val (code, text) = CloudEndpoints.postJson(CloudEndpoints.licenseUrl(function), body)
            if (code !in 200..299) {
                return@withContext Result.failure(Exception("Licence server refused: ${CloudEndpoints.errorReason(code, text)}"))
            }
            val json = JSONObject(text)
            DesktopDatabase.connection.use { db ->
                db.prepareStatement(
                    "UPDATE AppLicense SET activationKey = ?, linkedUsername = ?, subscriptionPlan = ?, subscriptionValidUntil = ?, isActivated = 1, lastVerifiedTime = ? WHERE id = 1"
                ).use { stmt ->
                    stmt.setString(1, key)
                    stmt.setString(2, username)
                    stmt.setString(3, json.optString("subscriptionPlan", "PREMIUM"))
                    stmt.setLong(4, json.optLong("subscriptionValidUntil", 0L))
                    stmt.setLong(5, System.currentTimeMillis())
                    stmt.executeUpdate()
                }
            }
            Result.success(getLicenseInfo())
        } catch (e: Exception) {
            Result.failure(Exception("Could not reach the licence server: ${e.message}"))
        }
    }
}
