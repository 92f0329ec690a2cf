package com.fendedor.desktop.data.model

/**
 * Tracks owner capital injections and withdrawals.
 */
data class OwnerCapitalRecord(
    val id: Int = 0,
    val shopId: Int = 1,
    val amount: Double,
    val type: String,
    val date: Long = System.currentTimeMillis(),
    val paymentMode: String = "CASH",
    val notes: String = "",
    val createdBy: String = ""
)
