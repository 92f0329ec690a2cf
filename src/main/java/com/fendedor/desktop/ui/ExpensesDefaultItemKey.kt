package com.fendedor.desktop.ui

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object ExpensesDefaultItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
