package com.fendedor.desktop.ui

/**
 * Maps a list index to the caller's content type for that bill line; out-of-range indexes throw.
 */
private class BillingPOSLineContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<BillItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
