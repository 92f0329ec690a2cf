/*
 * Returns the caller's key for the list item at the index.
 */
package com.fendedor.desktop.ui

class GoToItemRowKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
