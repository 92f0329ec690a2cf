package com.fendedor.desktop.ui

import com.fendedor.desktop.data.model.StaffAuthorities
import com.fendedor.desktop.viewmodel.DesktopAppState

/**
 * Click handler for a sidebar entry; authorization is fixed at construction, not rechecked on
 * click.
 */
internal class DesktopSidebarNavAction(private val isAuthorized: Boolean, private val state: DesktopAppState, private val target: DesktopNavTarget, private val onNavigate: (DesktopNavTarget) -> Unit, private val reqAuth: String?) : () -> Unit {
    override fun invoke() {
        if (!isAuthorized) {
            // Falls back to the target title when no definition matches reqAuth, including when
            // reqAuth is null.
            val def = StaffAuthorities.ALL_DEFINITIONS.find { it.key == reqAuth }
            val staffName = state.activeStaffMember?.name
            val label = def?.label ?: target.title
            // A missing active staff member prints as "null" in the message, and navigation never
            // happens here.
            state.statusMessage = "Access Denied: Staff '$staffName' does not have '$label' authority. Please switch to Owner account."
        } else {
            onNavigate(target)
        }
    }
}

/**
 * Runs the sidebar's action for target, authorized now, so the keys, the menu bar and Go To open a
 * screen only as the sidebar does; onNavigate runs only when the target is allowed.
 */
internal fun DesktopAppState.navigateAsSidebar(target: DesktopNavTarget, onNavigate: (DesktopNavTarget) -> Unit) {
    val reqAuth = getRequiredAuthorityForNav(target)
    DesktopSidebarNavAction(reqAuth == null || hasPermission(reqAuth), this, target, onNavigate, reqAuth)()
}
