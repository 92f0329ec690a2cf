/*
 * Checks the repository's customer aging analysis and capital summary against rows written
 * straight into the test database. The aging test gives each debtor khata rows placed whole days
 * before the test start, minus one more hour. It sets each debtor's stored balance by hand. It
 * then expects overdue days and a bracket for every customer who still owes, taken from the oldest
 * credit that the balance still covers, plus per-bracket counts and amounts in the summary. The
 * capital test records investments and drawings in two shops and expects each shop's totals to
 * stay apart.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.model.AgingBracket
import com.fendedor.desktop.data.model.AgingBracket.*
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class AgingCapitalTest {
    /**
     * One day in milliseconds: 24 x 60 x 60 x 1000 = 86,400,000.
     */
    private val day = 86_400_000L
    /**
     * Read once per test instance; every khata date below is placed relative to it.
     */
    private val now = System.currentTimeMillis()

    /** A customer with khata rows (type, days ago, amount) written straight to the table; an hour is added to each age. */
    private fun RepoTestShop.debtor(name: String, balance: Double, vararg txs: Triple<String, Int, Double>) {
        // Creates the customer through the repository, so it belongs to this shop, and keeps the
        // returned id for the raw rows.
        val c = customer(name)
        for ((type, daysAgo, amount) in txs)
            // Raw insert, so no repository logic runs on it. For 30 days ago the date is now -
            // 2,592,000,000 - 3,600,000 = now - 2,595,600,000 ms.
            RepoTestShop.exec(
                "INSERT INTO KhataTransaction (shopId, customerId, date, type, amount) VALUES (?, ?, ?, ?, ?)",
                id, c, now - daysAgo * day - 3_600_000L, type, amount
            )
        // The raw inserts leave the stored balance as it was, so the amount still owed is written
        // here separately from the rows.
        RepoTestShop.exec("UPDATE Customer SET khataBalance = ? WHERE id = ?", balance, c)
    }

    @Test
    fun agingBucketsUseFifoAndInclusiveBoundaries() = runBlocking {
        val shop = RepoTestShop()
        // Six one-credit debtors sit on both sides of each boundary, and each owes exactly its
        // credit. Days 30, 60 and 90 must fall in the lower bracket and days 31, 61 and 91 in the
        // next, so each bracket includes its upper limit.
        for ((days, amount) in listOf(30 to 100.0, 31 to 200.0, 60 to 300.0, 61 to 400.0, 90 to 500.0, 91 to 600.0))
            shop.debtor("d$days", amount, Triple("UDHAAR", days, amount))
        // JAMA 600 covers the 500 from 100 days ago but not the 300 from 45 days ago.
        shop.debtor(
            "fifo", 600.0, Triple("UDHAAR", 100, 500.0), Triple("UDHAAR", 45, 300.0),
            Triple("UDHAAR", 5, 400.0), Triple("JAMA", 2, 600.0)
        )
        // Fully repaid debtor with a zero balance; it must be missing from the items, since the
        // expected map below has no entry for it.
        shop.debtor("paid", 0.0, Triple("UDHAAR", 120, 100.0), Triple("JAMA", 100, 100.0))

        // The analysis returns a pair of the per-customer items and the shop summary.
        val (items, summary) = shop.repo.getCustomerAgingAnalysis(shop.id)
        val byName = items.associateBy { it.customer.name }
        val expected = mapOf<String, Pair<Long, AgingBracket>>(
            "d30" to (30L to SAFE), "d31" to (31L to MODERATE), "d60" to (60L to MODERATE),
            "d61" to (61L to HIGH_RISK), "d90" to (90L to HIGH_RISK), "d91" to (91L to CRITICAL),
            "fifo" to (45L to MODERATE)
        )
        // Whole-map equality also proves that no other customer appears, including the repaid one.
        // The fifo debtor's 100-day credit is cleared first by the payment, so its age is the 45
        // days of the partly paid credit, not 100 or 5.
        assertEquals(expected, byName.mapValues { it.value.daysOverdue to it.value.overdueBracket })
        // Last payment date is the date of the JAMA row, two days and one hour back.
        assertEquals(now - 2 * day - 3_600_000L, byName.getValue("fifo").lastPaymentDate)
        // Seven debtors: the six boundary customers plus the fifo one; the repaid customer is not
        // counted.
        assertEquals(7, summary.totalDebtorsCount)
        // 100 + 200 + 300 + 400 + 500 + 600 from the boundary debtors, plus the fifo balance of
        // 600, gives 2700.
        assertEquals(2700.0, summary.totalOverdueAmount, 1e-9)
        // Safe holds d30. Moderate holds d31, d60 and fifo. High risk holds d61 and d90. Critical
        // holds d91.
        assertEquals(listOf(1, 3, 2, 1), listOf(summary.safeCount, summary.moderateCount, summary.highRiskCount, summary.criticalCount))
        // Each debtor's whole balance goes to its bracket. Moderate is 200 + 300 + 600 = 1100 even
        // though 400 of the fifo balance is only 5 days old. High risk is 400 + 500 = 900.
        assertEquals(
            listOf(100.0, 1100.0, 900.0, 600.0),
            listOf(summary.safeAmount, summary.moderateAmount, summary.highRiskAmount, summary.criticalAmount)
        )
    }

    @Test
    fun capitalSummaryNetsInvestmentsAgainstDrawings() = runBlocking {
        // A second shop is added, so the summary must be filtered by shop id.
        val shop = RepoTestShop()
        val other = RepoTestShop()
        shop.repo.addCapitalRecord(shop.id, 50_000.0, "INVESTMENT")
        shop.repo.addCapitalRecord(shop.id, 10_000.0, "INVESTMENT")
        shop.repo.addCapitalRecord(shop.id, 12_000.0, "DRAWING")
        other.repo.addCapitalRecord(other.id, 999.0, "INVESTMENT")

        val s = shop.repo.getCapitalSummary(shop.id)
        // Invested 50,000 + 10,000 = 60,000, withdrawn 12,000, net 60,000 - 12,000 = 48,000.
        assertEquals(listOf(60_000.0, 12_000.0, 48_000.0), listOf(s.totalInvested, s.totalWithdrawn, s.netCapital))
        // The other shop sees only its own single investment and none of the first shop's records.
        assertEquals(999.0, other.repo.getCapitalSummary(other.id).netCapital)
    }
}
