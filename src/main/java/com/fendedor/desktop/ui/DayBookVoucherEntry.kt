/*
 * Holds one day-book row: voucher identity, time, party, payment mode, inflow and outflow amounts,
 * notes, badge color and cancellation flag.
 */
package com.fendedor.desktop.ui

import androidx.compose.ui.graphics.Color

data class DayBookVoucherEntry(
    val id: String,
    val time: Long,
    val voucherType: String,
    val voucherNumber: String,
    val partyName: String,
    val paymentMode: String,
    val debitInflow: Double,
    val creditOutflow: Double,
    val balanceOrNotes: String = "",
    val badgeColor: Color,
    val isCancelled: Boolean = false
)
