/*
 * Records one customer ledger entry as a typed amount, dated by default to creation time in epoch
 * milliseconds, with an optional linked invoice.
 */
package com.fendedor.desktop.data.model

data class KhataTransaction(
    val id: Int = 0,
    val shopId: Int = 1,
    val customerId: Int,
    val date: Long = System.currentTimeMillis(),
    val type: String,
    val amount: Double,
    val description: String = "",
    val invoiceId: Int? = null
)
