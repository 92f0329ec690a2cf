package com.fendedor.desktop.ui

/** Default content type for list items: none. */
object DefaultItemContentType : Function1<Any?, Void?> {
    /**
     * Returns null for every item regardless of its value.
     */
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
