/*
 * Function that ignores its argument and always returns null.
 */
package com.fendedor.desktop.ui

object DesktopSidebarItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
