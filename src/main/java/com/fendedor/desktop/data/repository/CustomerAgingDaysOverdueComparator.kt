package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.CustomerAgingReportItem

/**
 * Orders aging report items from the most to the least overdue.
 */
internal val customerAgingDaysOverdueComparator: Comparator<CustomerAgingReportItem> =
    compareByDescending { it.daysOverdue }
