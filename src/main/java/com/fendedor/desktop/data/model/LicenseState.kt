package com.fendedor.desktop.data.model

/**
 * Represents the current license / trial state of the app.
 */
enum class LicenseState {
    /** Trial period is still valid */
    TRIAL_ACTIVE,
    /** Trial period has expired and no valid license is installed */
    TRIAL_EXPIRED,
    /** A valid license key is activated */
    LICENSED_ACTIVE,
    /** License key exists but has expired */
    LICENSED_EXPIRED
}
