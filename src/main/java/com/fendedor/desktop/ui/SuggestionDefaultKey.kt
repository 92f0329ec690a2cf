package com.fendedor.desktop.ui

/**
 * Default suggestion key that always returns null for every element.
 */
object SuggestionDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
