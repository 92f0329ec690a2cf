package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.data.model.GstPayment
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.repository.DesktopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DesktopAppState(val repository: DesktopRepository, private val scope: CoroutineScope) {

    // Start and end timestamps for a report range; any range other than TODAY or BETWEEN
    // covers the current month up to now.
    private fun getDateRangeTimestamps(range: String): Pair<Long, Long> {
        val cal = java.util.Calendar.getInstance()
        val now = cal.timeInMillis

        return when (range) {
            "TODAY" -> {
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
                cal.set(java.util.Calendar.MINUTE, 0)
                cal.set(java.util.Calendar.SECOND, 0)
                cal.set(java.util.Calendar.MILLISECOND, 0)
                Pair(cal.timeInMillis, now)
            }
            "BETWEEN" -> {
                val startCal = java.util.Calendar.getInstance().apply {
                    timeInMillis = reportCustomStartDate
                    set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }
                val endCal = java.util.Calendar.getInstance().apply {
                    // The custom end is capped at now before being moved to 23:59:59.999 of its
                    // day, so a future end date falls back to today.
                    timeInMillis = kotlin.math.min(reportCustomEndDate, now)
                    set(java.util.Calendar.HOUR_OF_DAY, 23)
                    set(java.util.Calendar.MINUTE, 59)
                    set(java.util.Calendar.SECOND, 59)
                    set(java.util.Calendar.MILLISECOND, 999)
                }
                // The day-end time of today lies in the future, so the end is capped at now again;
                // a range ending today stops at the current instant rather than 23:59:59.999.
                Pair(startCal.timeInMillis, kotlin.math.min(endCal.timeInMillis, now))
            }
            else -> {
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
                cal.set(java.util.Calendar.MINUTE, 0)
                cal.set(java.util.Calendar.SECOND, 0)
                Pair(cal.timeInMillis, now)
            }
        }
    }

    fun recordGstPayment(amount: Double, period: String, refNo: String, notes: String) {
        scope.launch {
            val payment = GstPayment(
                shopId = activeShopId,
                amount = amount,
                period = period,
                refNo = refNo,
                notes = notes
            )
            repository.recordGstPayment(payment)
            // The dialog closes only after the repository call returns.
            showRecordGstPaymentDialog = false
            statusMessage = "GST payment of ₹$amount recorded successfully!"
            loadGstPayments()
        }
    }

    fun recordGstPayment(payment: GstPayment) {
        scope.launch {
            repository.recordGstPayment(payment)
            showRecordGstPaymentDialog = false
            statusMessage = "GST payment of ₹${payment.amount} recorded successfully!"
            loadGstPayments()
        }
    }

    fun deleteGstPayment(id: Int) {
        // Cleared before the launch so the confirmation state resets right away, without waiting
        // for the delete.
        gstPaymentToDelete = null
        scope.launch {
            repository.deleteGstPayment(id)
            gstPaymentToDelete = null
            statusMessage = "GST payment record deleted."
            loadGstPayments()
        }
    }

    fun loadReport() {
        scope.launch {
            // The range is worked out when the coroutine runs, so TODAY and the default month
            // range end at that moment.
            val (start, end) = getDateRangeTimestamps(reportDateRange)
            val rows = repository.getReportRows(
                activeReportType,
                start,
                end,
                activeShopId
            )
            reportRows = rows
        }
    }

    fun setReportCustomDates(start: Long, end: Long) {
        val now = System.currentTimeMillis()
        // Keeps start <= end <= now. For example, a start and end both next week collapse to now
        // for each.
        val validEnd = if (end > now) now else end
        val validStart = if (start > validEnd) validEnd else start

        reportCustomStartDate = validStart
        reportCustomEndDate = validEnd
        reportDateRange = "BETWEEN"
        loadReport()
    }

    fun loadStockTransfers() {
        scope.launch {
            stockTransfers = repository.getStockTransfers()
        }
    }

    fun transferStock(
        fromShopId: Int,
        fromShopName: String,
        toShopId: Int,
        toShopName: String,
        product: Product,
        quantity: Double,
        notes: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        scope.launch {
            // Falls back to "Admin" when no user account is set.
            val user = currentUserAccount?.shopkeeperName ?: "Admin"
            val success = repository.executeStockTransfer(
                fromShopId, fromShopName, toShopId, toShopName, product, quantity, notes, user
            )
            // On failure, no lists are reloaded and the status message is left as it was; only the
            // callback reports the failure.
            if (success) {
                statusMessage = "Transferred $quantity ${product.unit} of ${product.name} to $toShopName!"
                loadProducts()
                loadStockTransfers()
                loadMetrics()
                onResult(true, "Transfer completed successfully!")
            } else {
                onResult(false, "Transfer failed! Please check that source stock has at least $quantity ${product.unit}.")
            }
        }
    }

}
