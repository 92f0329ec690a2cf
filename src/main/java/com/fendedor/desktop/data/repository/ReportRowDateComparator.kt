package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.ReportRow

/**
 * Orders report rows by date, newest first.
 */
class ReportRowDateComparator<T> : Comparator<ReportRow> {
    /**
     * Arguments are swapped so later dates sort first.
     */
    override fun compare(a: ReportRow, b: ReportRow): Int {
        return compareValues(b.date, a.date)
    }
}
