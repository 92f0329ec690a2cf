/*
 * Records one movement of a product quantity from one shop to another, storing each shop's and the
 * product's name next to its id.
 */
package com.fendedor.desktop.data.model

/**
 * Only the four names, the three ids and quantity are required; date defaults to creation time in
 * epoch milliseconds.
 */
data class StockTransferRecord(
    val id: Int = 0,
    val transferNumber: String,
    val fromShopId: Int,
    val fromShopName: String,
    val toShopId: Int,
    val toShopName: String,
    val productId: Int,
    val productName: String,
    val quantity: Double,
    val unit: String = "piece",
    val date: Long = System.currentTimeMillis(),
    val notes: String = "",
    val transferBy: String = "",
)
