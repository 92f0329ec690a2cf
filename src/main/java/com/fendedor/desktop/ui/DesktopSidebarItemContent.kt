/*
 * Draws one sidebar row for a lazy list index: it takes the target and icon at that index, checks
 * the target's required authority against state, and gives SidebarNavItem a remembered
 * DesktopSidebarNavAction as its click.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import com.fendedor.desktop.viewmodel.DesktopAppState

class DesktopSidebarItemContent(private val items: List<Pair<DesktopNavTarget, ImageVector>>, private val currentNav: DesktopNavTarget, private val state: DesktopAppState, private val isCollapsed: Boolean, private val onNavigate: (DesktopNavTarget) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        val (target, icon) = items[idx]
        val isSelected = currentNav == target
        val reqAuth = getRequiredAuthorityForNav(target)
        // No required authority means any staff member may open the target.
        val isAuthorized = reqAuth == null || state.hasPermission(reqAuth)

        // Kept across recompositions; a new action is built only when one of these keys changes.
        val nav = remember(isAuthorized, reqAuth, state, target, onNavigate) {
            DesktopSidebarNavAction(isAuthorized, state, target, onNavigate, reqAuth)
        }

        SidebarNavItem(
            target = target,
            icon = icon,
            isSelected = isSelected,
            isCollapsed = isCollapsed,
            isAuthorized = isAuthorized,
            onClick = nav
        )
    }
}
