/*
 * Looks up the item at an index and returns the key computed for it.
 */
package com.fendedor.desktop.ui

class DashboardItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
