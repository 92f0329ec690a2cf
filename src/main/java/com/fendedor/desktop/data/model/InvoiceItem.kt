/*
 * Holds one invoice line: a product's quantity, rate, tax and total, tied to an invoice and shop.
 */
package com.fendedor.desktop.data.model

/**
 * totalPrice and taxAmount are stored as given and are never computed here from rate, quantity or
 * taxPercentage.
 */
data class InvoiceItem(
    val id: Int = 0,
    val invoiceId: Int = 0,
    val shopId: Int = 1, // Default shop
    val productId: Int = 0,
    val productName: String,
    val quantity: Double = 1.0,
    val rate: Double,
    val taxPercentage: Double = 0.0,
    val taxAmount: Double = 0.0,
    val totalPrice: Double,
    val hsnCode: String = "",
    val sku: String = "",
    val unit: String = "piece",
    val itemType: String = "PRODUCT"
)
