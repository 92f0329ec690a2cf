/*
 * Returns contentType(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
package com.fendedor.desktop.ui

class DesktopReportsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
