/*
 * Turns a lazy-list index into a key by applying the function to that product.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Product

internal class BillingPOSProductKey(
    private val key: (item: Any) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
