package com.fendedor.desktop.ui

// Default content type for product items: none.
internal val billingPOSProductDefaultKey: (Any?) -> Any? = { null }
