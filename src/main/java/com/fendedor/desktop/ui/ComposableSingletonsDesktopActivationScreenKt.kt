/*
 * Holds fixed composable lambdas for an activation screen: close, clear and paste icons, a
 * placeholder hint for the code field, and a help card with numbered steps. Each is a val on a
 * singleton object, so it is built once on first access and every reference returns the same
 * lambda instance.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted

/**
 * Cached composable lambdas used by the desktop activation screen.
 */
object ComposableSingletonsDesktopActivationScreenKt {
    internal val lambda_1259387616: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = ThemeTextMuted) }
    
    /**
     * The alpha is set to 0.45, so the hint reads fainter than typed text. The sample pattern
     * holds 12 letters plus 3 dashes, 15 characters in all.
     */
    internal val lambda_213023554: @Composable () -> Unit = { Text(text = "Enter 12-character Code (e.g. DL-XXXX-XXXX-XX)", color = ThemeTextMuted.copy(alpha = 0.45f), fontSize = 14.sp) }
    
    internal val lambda_1787434369: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear", tint = ThemeTextMuted) }
    
    /**
     * Unlike the muted close and clear icons, this one takes the accent color, which sets the
     * paste action apart.
     */
    internal val lambda_2114181892: @Composable () -> Unit = { Icon(imageVector = Icons.Default.ContentPaste, contentDescription = "Paste", tint = FendeDorRed) }
    
    /**
     * The 14dp padding insets the whole help card. Its content stacks top-down and aligns to the
     * start edge.
     */
    internal val lambda_229445695: @Composable () -> Unit = { Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and rely on the heading text beside it.
                Icon(imageVector = Icons.Default.HelpOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = ThemeTextMuted)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "How to get your Activation Code:",
                    color = ThemeText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // This 8dp gap separates the heading row from the first step.
            Spacer(Modifier.height(8.dp))

            // Step-by-step guide
            GuideStep("1", "Open FendeDor Khata & Billing app on your Android Phone.")
            // Each step takes its number as a string label. Display order comes only from call
            // order, so a new step needs both a call and its next label.
            GuideStep("2", "Go to Store Profile (Dukan Profile) from the sidebar menu.")
            GuideStep("3", "Find 'DESKTOP SOFTWARE ACTIVATION CODE' and tap Copy.")
            GuideStep("4", "Paste the 12-character code above and click Activate Desktop.")
        } }
    
}
