package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.KhataTransaction

/**
 * Orders khata transactions from oldest to newest date.
 */
internal val khataTransactionDateComparator: Comparator<KhataTransaction> =
    compareBy { it.date }
