package com.fendedor.desktop.ui

// Default content type for bill line items: none.
internal val billingPOSLineDefaultKey: (Any?) -> Any? = { null }
