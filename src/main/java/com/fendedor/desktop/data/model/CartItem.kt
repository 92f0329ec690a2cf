/*
 * One cart line whose money totals are recomputed on every read from its quantity, rate, discount
 * and tax.
 */
package com.fendedor.desktop.data.model

data class CartItem(
    val product: Product,
    val quantity: Double = 1.0,
    val customRate: Double = product.rate,
    val taxPercentage: Double = product.taxPercentage,
    val discountPercent: Double = 0.0
) {
    val subTotal: Double get() = quantity * customRate
    val discountAmount: Double get() = subTotal * (discountPercent / 100.0)
    val taxableAmount: Double get() = subTotal - discountAmount
    /**
     * Tax applies after the discount: 2 × 50 with 10% off and 5% tax gives 90 taxable, 4.5 tax and
     * 94.5 total.
     */
    val taxAmount: Double get() = taxableAmount * (taxPercentage / 100.0)
    val total: Double get() = taxableAmount + taxAmount
}
