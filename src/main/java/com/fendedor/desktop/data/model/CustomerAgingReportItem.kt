/*
 * Pairs one Customer with its total due, oldest pending date, days overdue and AgingBracket; the
 * last payment date may be null and defaults to null.
 */
package com.fendedor.desktop.data.model

data class CustomerAgingReportItem(
    val customer: Customer,
    val totalDue: Double,
    val oldestPendingDate: Long,
    val daysOverdue: Long,
    val overdueBracket: AgingBracket,
    val lastPaymentDate: Long? = null,
    val pendingTransactionsCount: Int = 0
)
