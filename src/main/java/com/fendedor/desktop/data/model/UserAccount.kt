/*
 * Describes a shop's user account: owner and contact details, tax number, login credentials, admin
 * and ban flags, and subscription state.
 */
package com.fendedor.desktop.data.model

/**
 * Every field has a default, so UserAccount() yields a logged-out, non-admin account on the FREE
 * plan with every timestamp at 0L.
 */
data class UserAccount(
    val id: Int = 0,
    val shopName: String = "",
    val shopkeeperName: String = "",
    val email: String = "",
    val contactNo: String = "",
    val gstNumber: String = "",
    val password: String = "",
    val username: String = "",
    val isLoggedIn: Boolean = false,
    val isAdmin: Boolean = false,
    val subscriptionPlan: String = "FREE",
    val subscriptionValidUntil: Long = 0L,
    val isBanned: Boolean = false,
    val createdAt: Long = 0L,
    val lastActiveAt: Long = 0L,
)
