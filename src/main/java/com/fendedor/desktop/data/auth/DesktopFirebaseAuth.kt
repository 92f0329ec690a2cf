package com.fendedor.desktop.data.auth

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.UserAccount
import com.fendedor.desktop.data.sync.CloudEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs the shop owner in through Firebase Auth's REST API and keeps the session in the local
 * UserAccount table (isLoggedIn = 1), so it survives a restart until logoutLocally().
 */
object DesktopFirebaseAuth {

    suspend fun signIn(identifier: String, password: String): Result<UserAccount> = withContext(Dispatchers.IO) {
        val id = identifier.trim()
        if (id.isBlank() || password.isBlank()) {
            return@withContext Result.failure(Exception("Please enter your email or username and password."))
        }
        try {
            val body = JSONObject().put("email", id).put("password", password).put("returnSecureToken", true)
            val (code, text) = CloudEndpoints.postJson(CloudEndpoints.authUrl("accounts:signInWithPassword"), body)
            if (code !in 200..299) {
                val reason = CloudEndpoints.errorReason(code, text)
                val message = when {
                    reason.startsWith("USER_DISABLED") -> "This account has been banned. Please contact support."
                    reason.startsWith("INVALID") || reason.startsWith("EMAIL_NOT_FOUND") -> "Incorrect email/username or password."
                    else -> "Sign-in failed: $reason"
                }
                return@withContext Result.failure(Exception(message))
            }
            val json = JSONObject(text)
            val email = json.optString("email", if (id.contains("@")) id else "")
            val username = json.optString("displayName").ifBlank { email.substringBefore("@").ifBlank { id } }.trim().lowercase()
            val now = System.currentTimeMillis()
            DesktopDatabase.connection.use { db ->
                db.prepareStatement("UPDATE UserAccount SET isLoggedIn = 0").use { it.executeUpdate() }
                db.prepareStatement(
                    """
                    INSERT INTO UserAccount (username, email, shopkeeperName, isLoggedIn, createdAt, lastActiveAt)
                    VALUES (?, ?, ?, 1, ?, ?)
                    ON CONFLICT(username) DO UPDATE SET email = excluded.email, isLoggedIn = 1, lastActiveAt = excluded.lastActiveAt
                    """.trimIndent()
                ).use { stmt ->
                    stmt.setString(1, username)
                    stmt.setString(2, email)
                    stmt.setString(3, json.optString("displayName"))
                    stmt.setLong(4, now)
                    stmt.setLong(5, now)
                    stmt.executeUpdate()
                }
            }
            Result.success(getLocalLoggedInUser() ?: UserAccount(username = username, email = email, isLoggedIn = true))
        } catch (e: Exception) {
            Result.failure(Exception("Could not reach the sign-in service: ${e.message}"))
        }
    }

    fun getLocalLoggedInUser(): UserAccount? = DesktopDatabase.connection.use { db ->
        db.prepareStatement("SELECT * FROM UserAccount WHERE isLoggedIn = 1 ORDER BY lastActiveAt DESC LIMIT 1").use { stmt ->
            val rs = stmt.executeQuery()
            if (!rs.next()) return@use null
            UserAccount(
                id = rs.getInt("id"),
                shopName = rs.getString("shopName") ?: "",
                shopkeeperName = rs.getString("shopkeeperName") ?: "",
                email = rs.getString("email") ?: "",
                contactNo = rs.getString("contactNo") ?: "",
                gstNumber = rs.getString("gstNumber") ?: "",
                username = rs.getString("username") ?: "",
                isLoggedIn = true,
                isAdmin = rs.getInt("isAdmin") == 1,
                subscriptionPlan = rs.getString("subscriptionPlan") ?: "FREE",
                subscriptionValidUntil = rs.getLong("subscriptionValidUntil"),
                isBanned = rs.getInt("isBanned") == 1,
                createdAt = rs.getLong("createdAt"),
                lastActiveAt = rs.getLong("lastActiveAt")
            )
        }
    }

    fun logoutLocally() {
        DesktopDatabase.connection.use { db ->
            db.prepareStatement("UPDATE UserAccount SET isLoggedIn = 0").use { it.executeUpdate() }
        }
    }
}
