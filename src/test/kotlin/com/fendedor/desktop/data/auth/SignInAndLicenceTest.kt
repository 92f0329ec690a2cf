package com.fendedor.desktop.data.auth

import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.license.DesktopLicenseManager
import com.fendedor.desktop.data.model.LicenseState
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SignInAndLicenceTest {
    init { DesktopDatabase.initializeDatabase() }

    private fun message(r: Result<*>) = r.exceptionOrNull()?.message ?: ""

    @Test
    fun signInChecksTheAccountAndKeepsTheSessionUntilLogout() = runBlocking {
        CloudStub("ram,ram@shop.test,secret", "gone,gone@shop.test,pw,banned").use {
            DesktopFirebaseAuth.logoutLocally()
            assertTrue(message(DesktopFirebaseAuth.signIn(" ", "secret")).contains("Please enter"))
            assertTrue(message(DesktopFirebaseAuth.signIn("ram", "wrong")).contains("Incorrect"))
            assertTrue(message(DesktopFirebaseAuth.signIn("gone", "pw")).contains("banned"))
            assertNull(DesktopFirebaseAuth.getLocalLoggedInUser())

            assertEquals("ram", DesktopFirebaseAuth.signIn("RAM@shop.test", "secret").getOrThrow().username)
            // A restart reads the session back from the UserAccount table.
            assertEquals("ram@shop.test", DesktopFirebaseAuth.getLocalLoggedInUser()?.email)
            DesktopFirebaseAuth.logoutLocally()
            assertNull(DesktopFirebaseAuth.getLocalLoggedInUser())
        }
    }

    @Test
    fun expiredTrialStaysLockedWhenTheServerRefuses() = runBlocking {
        val first = DesktopLicenseManager.getLicenseInfo()
        assertEquals(first.firstInstallTime, DesktopLicenseManager.getLicenseInfo().firstInstallTime)
        val sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000
        setInstallTime(sixDaysAgo)
        try {
            assertEquals(LicenseState.TRIAL_EXPIRED, DesktopLicenseManager.getLicenseInfo().getLicenseState())
            CloudStub().use {
                assertTrue(message(DesktopLicenseManager.activateWithKey("ABCD-1234")).contains("Licence not recognised"))
                assertTrue(DesktopLicenseManager.refreshSubscriptionFromCloud().isFailure)
            }
            System.setProperty("fendedor.cloud.url", "http://127.0.0.1:9")
            assertTrue(message(DesktopLicenseManager.activateWithKey("ABCD-1234")).contains("Could not reach"))
            System.clearProperty("fendedor.cloud.url")
            val after = DesktopLicenseManager.getLicenseInfo()
            assertFalse(after.isActivated)
            assertEquals(LicenseState.TRIAL_EXPIRED, after.getLicenseState())
        } finally {
            setInstallTime(first.firstInstallTime)
        }
    }

    private fun setInstallTime(time: Long) = DesktopDatabase.connection.use { db ->
        db.prepareStatement("UPDATE AppLicense SET firstInstallTime = ? WHERE id = 1").use { it.setLong(1, time); it.executeUpdate() }
    }
}
