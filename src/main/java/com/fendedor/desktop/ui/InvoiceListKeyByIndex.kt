/*
 * Turns a list index into the key that the key function gives for that item.
 */
package com.fendedor.desktop.ui

class InvoiceListKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
