package com.fendedor.desktop.ui

// Default content type for bill line items: none.
private val billingPOSLineDefaultKey: (Any?) -> Any? = { null }
