/*
 * Turns an index into a key by applying the key function to that item.
 */
package com.fendedor.desktop.ui

class ItemKeyByIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
