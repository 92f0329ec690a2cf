package com.fendedor.desktop.ui

// Default content type for bill line items: none.
internal val billingPOSLineDefaultContentType: (Any?) -> Any? = { null }
