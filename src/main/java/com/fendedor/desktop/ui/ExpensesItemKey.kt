/*
 * Turns an item-to-key function into an index lookup; out-of-range indexes throw.
 */
package com.fendedor.desktop.ui

class ExpensesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
