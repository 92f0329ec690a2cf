package com.fendedor.desktop.ui

/**
 * Default content type that always returns null for every element.
 */
object InvoiceListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
