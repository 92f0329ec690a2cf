/*
 * Looks up the suggestion at an index and returns the key that the key function gives for it.
 */
package com.fendedor.desktop.ui

class SuggestionKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
