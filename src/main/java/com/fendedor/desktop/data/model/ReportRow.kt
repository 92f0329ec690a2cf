package com.fendedor.desktop.data.model

/**
 * Each row holds one date as a Long, with tax kept apart from amount, and every text field is
 * required; a day-book bill row also tells whether its bill is cancelled.
 */
data class ReportRow(
    val id: String,
    val date: Long,
    val title: String,
    val party: String,
    val type: String,
    val paymentMode: String,
    val tax: Double,
    val amount: Double,
    val cancelled: Boolean = false
)
