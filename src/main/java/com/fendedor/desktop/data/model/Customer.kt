/*
 * Immutable customer record in which every field except name has a default, so a customer can be
 * built from a name alone.
 */
package com.fendedor.desktop.data.model

data class Customer(
    val id: Int = 0,
    val shopId: Int = 1,
    val name: String,
    val phone: String = "",
    val address: String = "",
    val gstin: String = "",
    val khataBalance: Double = 0.0,
    val email: String = ""
)
