/*
 * Maps a lazy-list index to a content type by applying the function to that cart item.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.CartItem

internal class BillingPOSLineContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<CartItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
