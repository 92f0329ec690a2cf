/*
 * Drives the shell's navigation and activation actions against a DesktopAppState without a window.
 * withState builds the state on a child Job of the runBlocking scope and cancels that job
 * afterwards, so coroutines launched by the state end before the test returns. Sidebar clicks,
 * navigateAsSidebar and the Go To actions must open only the targets the active staff member's
 * permissions allow, and a denial must leave a status message naming the missing authority. The
 * activation test expects a refused key to leave the error shown and nothing activated.
 */
package com.fendedor.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.AppLicenseInfo
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.data.model.StaffMember
import com.fendedor.desktop.data.repository.DesktopRepository
import com.fendedor.desktop.viewmodel.DesktopAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The shell's sidebar, Go To and activation actions, without a window. */
class ShellActionsTest {
    /**
     * Runs whenever the class is instantiated, before any state is built.
     */
    init { DesktopDatabase.initializeDatabase() }

    private fun withState(block: suspend DesktopAppState.() -> Unit) = runBlocking {
        // A child of the runBlocking job; runBlocking waits for its children, so this job must be
        // cancelled or a long-running collector would keep the test from returning.
        val job = Job(coroutineContext.job)
        val state = DesktopAppState(DesktopRepository(), CoroutineScope(coroutineContext + job))
        // Done in finally, so a failing assertion still cancels the state's coroutines.
        try { state.block() } finally { job.cancelAndJoin() }
    }

    /** What the sidebar opens when every entry is clicked in turn. */
    private fun DesktopAppState.clickAllSidebarEntries(): List<DesktopNavTarget> {
        val opened = mutableListOf<DesktopNavTarget>()
        DesktopSidebarItems.forEach { (target, _) ->
            val req = getRequiredAuthorityForNav(target)
            // Each opened target is collected through the callback. The required authority is
            // passed so that a denied click can name it.
            DesktopSidebarNavAction(req == null || hasPermission(req), this, target, { opened += it }, req)()
        }
        return opened
    }

    @Test
    fun staffPermissionsDenySidebarTargets() = withState {
        // With no staff member active, every target opens. The list is sorted by ordinal because
        // sidebar order need not follow enum order.
        assertEquals(DesktopNavTarget.entries.toList(), clickAllSidebarEntries().sortedBy { it.ordinal })
        // Permissions are one comma-separated string; here the second entry has a leading space
        // and is lower-case.
        activeStaffMember = StaffMember(name = "Asha", permissions = "CREATE_BILL, manage_customers")
        // Dashboard and visiting card open as well as the permitted billing and khata screens.
        assertEquals(listOf(DesktopNavTarget.DASHBOARD, DesktopNavTarget.BILLING, DesktopNavTarget.KHATA, DesktopNavTarget.VISITING_CARD), clickAllSidebarEntries())
        // The status message keeps the last denial, which comes from the store settings entry.
        assertEquals("Access Denied: Staff 'Asha' does not have 'Store Settings & Backup' authority. Please switch to Owner account.", statusMessage)
    }

    @Test
    fun keysMenuAndGoToMeetTheSidebarCheck() = withState {
        val opened = mutableListOf<DesktopNavTarget>()
        activeStaffMember = StaffMember(name = "Asha", permissions = "CREATE_BILL")
        // The same permission rule applies when navigating as the sidebar would, for every enum
        // target.
        DesktopNavTarget.entries.forEach { target -> navigateAsSidebar(target) { opened += it } }
        // Product Go To without inventory authority opens nothing and leaves the search query
        // empty.
        ProductGoToAction({}, { opened += it }, this, Product(name = "Basmati Rice", rate = 350.0))()
        // With only CREATE_BILL, just the dashboard, billing and visiting card open.
        assertEquals(listOf(DesktopNavTarget.DASHBOARD, DesktopNavTarget.BILLING, DesktopNavTarget.VISITING_CARD), opened)
        assertEquals("", productSearchQuery)
        assertEquals("Access Denied: Staff 'Asha' does not have 'Inventory & Products' authority. Please switch to Owner account.", statusMessage)
    }

    @Test
    fun goToOpensTheCustomerAndTheProduct() = withState {
        val opened = mutableListOf<DesktopNavTarget>()
        var dismissed = 0
        // The customer is built in memory only; the Go To action just selects it.
        val customer = Customer(id = 999_001, name = "Sharma Kirana", phone = "98")
        // The action is created and then invoked; its first callback counts dismissals.
        CustomerGoToAction({ dismissed++ }, { opened += it }, this, customer)()
        assertEquals(customer, selectedCustomer)
        ProductGoToAction({ dismissed++ }, { opened += it }, this, Product(name = "Basmati Rice", rate = 350.0))()
        assertEquals("Basmati Rice", productSearchQuery)
        assertEquals(listOf(DesktopNavTarget.KHATA, DesktopNavTarget.PRODUCTS), opened)
        // Each Go To dismisses its dialog exactly once.
        assertEquals(2, dismissed)
    }

    @Test
    fun refusedActivationKeepsTheGateAndShowsTheReason() = runBlocking {
        CloudStub().use {
            val isLoading = mutableStateOf(true)
            val success = mutableStateOf<String?>(null)
            val error = mutableStateOf<String?>(null)
            var activated: AppLicenseInfo? = null
            // By the time the call returns, loading must have ended, so the outcome is checked
            // straight after it.
            ActivationKeySubmit(mutableStateOf("DL-ABCD-EFGH-12"), isLoading, { activated = it }, success, error)
            assertFalse(isLoading.value)
            assertNull(activated)
            assertNull(success.value)
            // The error text is passed as the failure message, so a different reason shows up in
            // the test report.
            assertTrue(error.value!!.contains("Licence not recognised"), error.value)
        }
    }
}
