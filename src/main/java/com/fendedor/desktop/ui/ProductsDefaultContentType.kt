/*
 * Returns null for any item, so every product gets the same content type.
 */
package com.fendedor.desktop.ui

object ProductsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
