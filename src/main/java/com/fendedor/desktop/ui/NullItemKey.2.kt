package com.fendedor.desktop.ui

object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no explicit key is supplied.
     */
    override fun invoke(item: Any?) = null
}
