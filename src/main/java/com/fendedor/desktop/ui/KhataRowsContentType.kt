/*
 * Turns a per-item contentType lambda into an index-based one by reading items[index].
 */
package com.fendedor.desktop.ui

class KhataRowsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
