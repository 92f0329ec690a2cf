/*
 * Click handler that stores the given product in the state's editingProduct field; nothing is
 * edited here.
 */
package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.viewmodel.DesktopAppState

internal class EditProductAction(
    private val state: DesktopAppState,
    private val product: Product
) : Function0<Unit> {
    override fun invoke() { state.editingProduct = product }
}
