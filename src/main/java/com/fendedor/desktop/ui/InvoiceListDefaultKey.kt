package com.fendedor.desktop.ui

/**
 * Default item key that always returns null for every element.
 */
object InvoiceListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
