/*
 * Bundles dashboard totals and counts into one immutable value object.
 */
package com.fendedor.desktop.data.model

/**
 * Every field defaults to zero, so a no-argument instance shows all zeros.
 */
data class DashboardMetrics(
    val todaySales: Double = 0.0,
    val todayInvoiceCount: Int = 0,
    val cashInHand: Double = 0.0,
    val totalUdhaarDue: Double = 0.0,
    val pendingCustomersCount: Int = 0,
    val totalJamaAdvance: Double = 0.0,
    val totalProductsCount: Int = 0,
    val totalServicesCount: Int = 0,
    val lowStockCount: Int = 0,
    val totalStaffCount: Int = 0
)
