/*
 * Records one GST payment; only amount lacks a default.
 */
package com.fendedor.desktop.data.model

/**
 * date defaults to construction time in epoch milliseconds.
 */
data class GstPayment(
    val id: Int = 0,
    val shopId: Int = 1,
    val amount: Double,
    val date: Long = System.currentTimeMillis(),
    val period: String = "",
    val referenceNo: String = "",
    val notes: String = ""
)
