/*
 * Adapts an item-based content-type function to the index-based form that lazy lists expect.
 */
package com.fendedor.desktop.ui

class ItemContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
