package com.fendedor.desktop.ui

// Default content type for product items: none.
internal val billingPOSProductDefaultContentType: (Any?) -> Any? = { null }
