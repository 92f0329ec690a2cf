/*
 * Pairs a shortcut's key label with its description and category.
 */
package com.fendedor.desktop.ui

data class ShortcutHelpItem(val keyCombination: String, val description: String, val category: String)
