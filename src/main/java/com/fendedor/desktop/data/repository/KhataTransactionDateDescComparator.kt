/*
 * Orders khata transactions newest first, by comparing b's date against a's.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.KhataTransaction

class KhataTransactionDateDescComparator : Comparator<KhataTransaction> {
    override fun compare(a: KhataTransaction, b: KhataTransaction): Int =
        b.date.compareTo(a.date)
}
