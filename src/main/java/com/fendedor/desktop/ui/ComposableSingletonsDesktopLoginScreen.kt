/*
 * Holds four fixed composable lambdas, two muted text labels and two muted icons, each built once
 * as a property of a singleton object so every caller reuses the same instance.
 */
package com.fendedor.desktop.ui

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import com.fendedor.desktop.theme.ThemeTextMuted

object ComposableSingletonsDesktopLoginScreen {
    internal val emailLabelLambda: @Composable () -> Unit = {
        Text("Email or Username", color = ThemeTextMuted)
    }
    /**
     * With contentDescription set to null, accessibility services treat this icon and the lock
     * icon as decorative.
     */
    internal val personIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null, tint = ThemeTextMuted)
    }
    internal val passwordLabelLambda: @Composable () -> Unit = {
        Text("Password", color = ThemeTextMuted)
    }
    internal val lockIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null, tint = ThemeTextMuted)
    }
}
