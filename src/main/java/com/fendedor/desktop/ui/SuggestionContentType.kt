/*
 * Gives the content type of the suggestion found at a given list index.
 */
package com.fendedor.desktop.ui

class SuggestionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
