/*
 * Maps a lazy-list index to a content type by applying the function to that product.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Product

internal class BillingPOSProductContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
