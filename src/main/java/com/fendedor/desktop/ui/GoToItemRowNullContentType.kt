/*
 * Content-type function that returns null for every item, so all rows share one type.
 */
package com.fendedor.desktop.ui

object GoToItemRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
