package com.fendedor.desktop.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object ExpensesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
