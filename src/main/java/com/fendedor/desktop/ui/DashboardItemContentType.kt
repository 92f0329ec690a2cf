/*
 * Turns an item-to-content-type function into an index lookup over the captured items list.
 */
package com.fendedor.desktop.ui

class DashboardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
