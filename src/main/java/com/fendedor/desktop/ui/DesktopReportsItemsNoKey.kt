package com.fendedor.desktop.ui

/**
 * Always returns null, so every item gets no explicit key and keeps only its position.
 */
object DesktopReportsItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
