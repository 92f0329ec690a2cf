/*
 * Returns the caller's content type for whichever list item sits at the index.
 */
package com.fendedor.desktop.ui

class GoToCustomerRowContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
