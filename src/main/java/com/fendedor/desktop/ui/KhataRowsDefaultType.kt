/*
 * Returns null for any item, so every row gets the same content type.
 */
package com.fendedor.desktop.ui

object KhataRowsDefaultType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
