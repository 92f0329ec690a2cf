/*
 * Describes one catalog item with its price, tax, stock, codes and time-based rates. Every field
 * except name and rate has a default, so an item left unset gets shopId 1, type PRODUCT and
 * isActive true.
 */
package com.fendedor.desktop.data.model

data class Product(
    val id: Int = 0,
    val shopId: Int = 1,
    val name: String,
    val rate: Double,
    val purchasePrice: Double = 0.0,
    val taxPercentage: Double = 0.0,
    val sku: String = "",
    val hsnCode: String = "",
    val currentStock: Double = 0.0,
    val unit: String = "piece",
    val type: String = "PRODUCT",
    val sacCode: String = "",
    val category: String = "",
    val hourlyRate: Double = 0.0,
    val dailyRate: Double = 0.0,
    val estimatedTime: Double = 0.0,
    val durationUnit: String = "Hour",
    val assignedStaff: String = "",
    val isActive: Boolean = true
)
