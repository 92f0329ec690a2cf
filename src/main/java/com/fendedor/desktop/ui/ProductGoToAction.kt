/*
 * Closes the dialog, then opens the products screen and searches for this product's name.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.viewmodel.DesktopAppState

class ProductGoToAction(private val onDismiss: () -> Unit, private val onNavigate: (DesktopNavTarget) -> Unit, private val state: DesktopAppState, private val product: Product) : () -> Unit {
    override fun invoke() {
        // The query field and the load use the same name, so the search text matches the loaded
        // results.
        onDismiss(); state.navigateAsSidebar(DesktopNavTarget.PRODUCTS) { onNavigate(it); state.productSearchQuery = product.name; state.loadProducts(product.name) }
    }
}
