/*
 * Holds one licence record and derives the trial or licensed state and a displayable day count
 * from it against the current clock. getDaysRemaining calls getLicenseState first, so each reads
 * the clock on its own.
 */
package com.fendedor.desktop.data.model

data class AppLicenseInfo(
    val id: Int = 1,
    val firstInstallTime: Long = System.currentTimeMillis(),
    val trialDays: Int = 5,
    val activationKey: String = "",
    val linkedUsername: String = "",
    val subscriptionPlan: String = "FREE",
    val subscriptionValidUntil: Long = 0L, // Expiry date Unix milliseconds. 0 means lifetime when activated
    val isActivated: Boolean = false,
    val lastVerifiedTime: Long = 0L
) {
    /**
     * Lifetime only when activated with a zero expiry; a zero expiry on an unactivated record is
     * not lifetime.
     */
    val isLifetime: Boolean get() = isActivated && subscriptionValidUntil == 0L

    fun getLicenseState(): LicenseState {
        val now = System.currentTimeMillis()
        if (isActivated) {
            if (isLifetime) return LicenseState.LICENSED_ACTIVE
            return if (subscriptionValidUntil > now) {
                LicenseState.LICENSED_ACTIVE
            } else {
                LicenseState.LICENSED_EXPIRED
            }
        } else {
            // The trial ends trialDays whole days after install, so 5 days adds 432,000,000 ms.
            // The comparison is inclusive, so the exact expiry instant still counts as trial.
            val trialExpiry = firstInstallTime + (trialDays * 24L * 60L * 60L * 1000L)
            return if (now <= trialExpiry) {
                LicenseState.TRIAL_ACTIVE
            } else {
                LicenseState.TRIAL_EXPIRED
            }
        }
    }

    fun getDaysRemaining(): Long {
        val now = System.currentTimeMillis()
        return when (getLicenseState()) {
            LicenseState.TRIAL_ACTIVE -> {
                val trialExpiry = firstInstallTime + (trialDays * 24L * 60L * 60L * 1000L)
                // Integer division rounds down before one is added, so 1.5 days left shows 2 and
                // the last partial day shows 1.
                val diffMs = trialExpiry - now
                (diffMs / (24L * 60L * 60L * 1000L)).coerceAtLeast(0L) + 1L
            }
            LicenseState.LICENSED_ACTIVE -> {
                if (isLifetime) 9999L
                else {
                    val diffMs = subscriptionValidUntil - now
                    (diffMs / (24L * 60L * 60L * 1000L)).coerceAtLeast(0L) + 1L
                }
            }
            else -> 0L
        }
    }
}
