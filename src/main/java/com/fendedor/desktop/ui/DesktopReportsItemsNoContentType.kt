package com.fendedor.desktop.ui

/**
 * Always returns null, so every item gets no content type of its own.
 */
object DesktopReportsItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
