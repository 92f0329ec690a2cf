package com.fendedor.desktop.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════════════════
//  DESKTOP THEME
//  Single source of truth for colors, gradients and the Material color scheme.
// ═══════════════════════════════════════════════════════════════════════════════

// ─── BRAND COLORS ─────────────────────────────────────────────────────────────
val FendeDorRed        = Color(0xFFD32F2F)  // Main brand — buttons, active states
val FendeDorRedDark    = Color(0xFFB71C1C)  // Hover / pressed state
val FendeDorRedLight   = Color(0xFFE57373)  // Badges, tints
val FendeDorAccent     = Color(0xFFC62828)  // Secondary accent
val FendeDorWhite      = Color(0xFFFFFFFF)  // Pure white (cards)
/**
 * ThemeBg is the color the scheme uses as background; this off-white is a separate value.
 */
val FendeDorOffWhite   = Color(0xFFFAFAFA)  // App window background
val FendeDorLightGrey  = Color(0xFFF5F5F5)  // Surface variant / hover rows
val FendeDorBorder     = Color(0xFFE2E8F0)  // Dividers, input borders

// ─── SUNSET GRADIENT COLORS ───────────────────────────────────────────────────
val SunsetOrange  = FendeDorRed       // Main brand red
/**
 * SunsetPink and SunsetPurple repeat FendeDorRedLight and FendeDorRedDark as separate literals,
 * so a brand change has to touch both places.
 */
val SunsetPink    = Color(0xFFE57373) // Soft red accent
val SunsetPurple  = Color(0xFFB71C1C) // Deep red
val SunsetDeep    = Color(0xFF8E0000) // Deepest red (gradient endpoint)

// Main Sunset Gradient — brand red→soft red
val SunsetGradient = Brush.linearGradient(
    colors = listOf(FendeDorRed, Color(0xFFE57373))   // #D32F2F → #E57373
)

// Ocean Sunset — deep red→red, for feature cards
val OceanSunset = Brush.linearGradient(
    colors = listOf(Color(0xFFB71C1C), FendeDorRed) // #B71C1C → #D32F2F
)

// Brush versions — use these for Modifier.background(), .drawBehind(), .border(brush=...)
val PrimaryGradient = Brush.linearGradient(
    colors = listOf(FendeDorRed, Color(0xFFEF5350))  // #D32F2F → #EF5350
)
/**
 * A horizontal gradient runs left to right from the darker red, unlike the diagonal linearGradient
 * brushes, which default to running from top-left to bottom-right.
 */
val HeaderGradient = Brush.horizontalGradient(
    colors = listOf(FendeDorRedDark, FendeDorRed)    // #B71C1C → #D32F2F
)
/**
 * These are the only non-red brushes or colors apart from the Jama greens; keep them green for
 * positive results.
 */
val SuccessGradient = Brush.linearGradient(
    colors = listOf(Color(0xFF2E7D32), Color(0xFF4CAF50))  // #2E7D32 → #4CAF50
)

// Main app background — subtle vertical fade
val AppBackgroundGradient = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFF8FAFC),   // top  — near white
        Color(0xFFF1F5F9),   // mid  — light grey
        Color(0xFFF8FAFC)    // bot  — near white
    )
)

// Dashboard hero gradient — dark red tones, 4-stop
val DashboardHeroGradient = Brush.horizontalGradient(
    colors = listOf(
        Color(0xFF140509),
        Color(0xFF2A0713),
        Color(0xFF420A1A),
        Color(0xFF1D040D)
    )
)

// ─── KHATA COLORS ─────────────────────────────────────────────────────────────
val KhataUdhaarRed      = Color(0xFFE11D48)  // red text / icons for "owes you"
/**
 * The same value is used for ThemeAccentLight and primaryContainer; change them together if the
 * red tint should stay uniform.
 */
val KhataUdhaarRedBg    = Color(0xFFFFEBEE)   // row background for "owes you"
val KhataJamaGreen      = Color(0xFF16A34A)   // green — "you owe them"
val KhataJamaGreenBg    = Color(0xFFDCFCE7)   // very light green row bg

// ─── SURFACE / CARD VARIANTS ──────────────────────────────────────────────────
// These replace scattered Color(0xFF...) calls inside composables
val ThemeBg             = Color(0xFFF1F5F9)  // main window bg
val ThemeCardBg         = Color(0xFFFFFFFF)  // card fill
val ThemeCardBgSubtle   = Color(0xFFF8FAFC)  // header row fill inside cards
val ThemeText           = Color(0xFF0F172A)  // primary text
val ThemeTextMuted      = Color(0xFF64748B)  // secondary / label text
val ThemeBorder         = Color(0xFFE2E8F0)  // border / divider
val ThemeBorderSubtle   = Color(0xFFF1F5F9)  // light divider inside cards
/**
 * This is the same tint as KhataUdhaarRedBg, so chips can look like "owes you" rows.
 */
val ThemeAccentLight    = Color(0xFFFFEBEE)  // fill behind iconButtons, chips

// ─── SIDEBAR COLORS — named usage (alias for clarity in component files) ──────
val SidebarBg           = Color(0xFF0F111A)  // near-black page background
/**
 * This duplicates SidebarBg by value, not by reference, so editing one leaves the other unchanged.
 */
val SidebarDarkBg       = Color(0xFF0F111A)  // same as above
val SidebarSelectedBg   = Color(0xFFE11D48)   // red = selected item bg
val SidebarHoverBg      = Color(0xFF1E2235)  // hover highlight
val SidebarText         = Color(0xFFE2E8F0)  // light text on dark bg
val SidebarTextMuted    = Color(0xFF94A3B8)  // muted icons / secondary text
/**
 * This matches SidebarHoverBg, so dividers blend into hovered rows.
 */
val SidebarBorder       = Color(0xFF1E2235)  // divider in sidebar

// ─── TOP BAR ──────────────────────────────────────────────────────────────────
val TopBarBg            = Color(0xFFFFFFFF)
val VibrantBlue         = Color(0xFF2563EB)  // print / view icons in report rows

// ─── MATERIAL 3 COLOR SCHEMES ─────────────────────────────────────────────────
private val LightColorScheme = lightColorScheme(
    // Primary = brand red
    primary             = FendeDorRed,
    onPrimary           = Color.White,
    primaryContainer    = Color(0xFFFFEBEE),    // soft red tint
    onPrimaryContainer  = FendeDorRed,

    // Secondary = accent red
    secondary           = FendeDorAccent,
    onSecondary         = Color.White,
    tertiary            = Color(0xFFE57373),
    onTertiary          = Color.White,

    // Backgrounds / surfaces
    background          = ThemeBg,
    onBackground        = ThemeText,
    surface             = ThemeCardBg,
    onSurface           = ThemeText,
    surfaceVariant      = Color(0xFFF8FAFC),
    onSurfaceVariant    = ThemeTextMuted,

    // Borders
    outline             = ThemeBorder,
    outlineVariant      = ThemeBorderSubtle
)

/**
 * Both schemes hold the same colors, so the app renders light whatever dark mode the system
 * reports.
 */
private val DarkColorScheme = LightColorScheme // desktop always light — no dark mode switch

/**
 * Wrap every window's content in this so Material components pick up the brand red as primary and
 * the slate surfaces.
 */
@Composable
fun FendedorDesktopTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme is never read here; passing true still applies LightColorScheme, since the scheme
    // is fixed rather than chosen from the flag.
    MaterialTheme(
        colorScheme = LightColorScheme,
        content     = content
    )
}
