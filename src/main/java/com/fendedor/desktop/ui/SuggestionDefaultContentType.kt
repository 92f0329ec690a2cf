package com.fendedor.desktop.ui

/**
 * Default suggestion content type that always returns null for every element.
 */
object SuggestionDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
