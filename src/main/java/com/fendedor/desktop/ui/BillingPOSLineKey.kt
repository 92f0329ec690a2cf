/*
 * Turns a lazy-list index into a key by applying the function to that cart item.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.CartItem

internal class BillingPOSLineKey(
    private val key: (item: Any) -> Any,
    private val items: List<CartItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
