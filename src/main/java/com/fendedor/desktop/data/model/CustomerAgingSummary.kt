/*
 * Holds an overall overdue amount and debtor count, plus an amount and a count for each of four
 * named groups; every field defaults to zero, so an empty summary needs no arguments.
 */
package com.fendedor.desktop.data.model

data class CustomerAgingSummary(
    val totalOverdueAmount: Double = 0.0,
    val totalDebtorsCount: Int = 0,
    
    val safeAmount: Double = 0.0,
    val safeCount: Int = 0,
    
    val moderateAmount: Double = 0.0,
    val moderateCount: Int = 0,
    
    val highRiskAmount: Double = 0.0,
    val highRiskCount: Int = 0,
    
    val criticalAmount: Double = 0.0,
    val criticalCount: Int = 0
)
