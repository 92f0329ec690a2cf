package com.fendedor.desktop.data.sync

/**
 * Outcome of a sync run with per-table record counts; counts default to 0.
 */
data class SyncSummary(
    val success: Boolean,
    val username: String,
    val shopCount: Int = 0,
    val customerCount: Int = 0,
    val productCount: Int = 0,
    val invoiceCount: Int = 0,
    val transactionCount: Int = 0,
    val expenseCount: Int = 0,
    val staffCount: Int = 0,
    val message: String = "",
)
