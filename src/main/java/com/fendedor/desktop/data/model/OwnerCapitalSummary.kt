/*
 * Holds owner capital and equity totals, each 0.0 unless supplied.
 */
package com.fendedor.desktop.data.model

data class OwnerCapitalSummary(
    val totalInvested: Double = 0.0,
    val totalWithdrawn: Double = 0.0,
    val netCapital: Double = 0.0,
    val netProfit: Double = 0.0,
    val totalEquity: Double = 0.0
)
