package com.fendedor.desktop.ui

// Default content type for product items: none.
private val billingPOSProductDefaultKey: (Any?) -> Any? = { null }
