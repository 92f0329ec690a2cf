package com.fendedor.desktop.ui

import java.util.Calendar

/** Periods offered by the CA / Tally export dialog; calculateDateRange takes the index. */
val caExportPeriods = listOf("This Month", "Last Month", "This Financial Year (Apr-Mar)", "Last Financial Year")

/**
 * First and last millisecond of the export period at [period] in caExportPeriods, in the JVM's
 * time zone, counted from [now]. Financial years run from 1 April to 31 March.
 */
fun calculateDateRange(period: Int, now: Long = System.currentTimeMillis()): Pair<Long, Long> {
    val start = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val end = start.clone() as Calendar
    when (period) {
        1 -> start.add(Calendar.MONTH, -1)
        2, 3 -> {
            if (start.get(Calendar.MONTH) < Calendar.APRIL) start.add(Calendar.YEAR, -1)
            start.set(Calendar.MONTH, Calendar.APRIL)
            if (period == 3) start.add(Calendar.YEAR, -1)
            end.timeInMillis = start.timeInMillis
            end.add(Calendar.YEAR, 1)
        }
        else -> end.add(Calendar.MONTH, 1)
    }
    return start.timeInMillis to end.timeInMillis - 1
}
