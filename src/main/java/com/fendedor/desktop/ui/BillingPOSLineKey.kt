package com.fendedor.desktop.ui

/**
 * Maps a list index to the caller's key for that bill line; index must be within items.
 */
private class BillingPOSLineKey(
    private val key: (item: Any) -> Any,
    private val items: List<BillItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
