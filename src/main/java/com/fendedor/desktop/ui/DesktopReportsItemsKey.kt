/*
 * Returns key(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
package com.fendedor.desktop.ui

class DesktopReportsItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
