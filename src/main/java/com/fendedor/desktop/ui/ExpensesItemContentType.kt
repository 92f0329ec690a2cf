/*
 * Resolves an index to its item, then applies the content-type function to that item.
 */
package com.fendedor.desktop.ui

class ExpensesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
