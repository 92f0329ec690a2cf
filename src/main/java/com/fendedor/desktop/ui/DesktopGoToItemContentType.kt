package com.fendedor.desktop.ui

// Default content type for the product rows: none.
internal object DesktopGoToItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null leaves every row without a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
