/*
 * Tests the advanced-features credential in AdvancedFeaturesManager and the TrustedTime it is
 * checked against, with all times in epoch seconds. setUp initialises the manager. tearDown resets
 * state and stops a backend stub if one ran. The cases cover expiry, refused activation codes, a
 * server grant replacing and then restoring a code credential, revocation by device config, and a
 * trusted clock that never moves back.
 */
package com.example.networkmonitor

import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.network.DeviceConfigClient
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.TrustedTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the advanced-features credential and the trusted time it is checked against. */
@RunWith(RobolectricTestRunner::class)
class EntitlementRulesTest {
    private var backend: Process? = null
    /**
     * A getter, so every read takes the current second.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @Before fun setUp() = AdvancedFeaturesManager.init(app)
    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(backend) }

    @Test
    fun aGrantUnlocksUntilItExpires() {
        assertFalse(AdvancedFeaturesManager.isUnlocked())
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_SUB, now + 3600)
        assertTrue(AdvancedFeaturesManager.isUnlocked())
        // A second grant replaces the first; with an expiry a minute ago the credential counts as
        // expired and locks again.
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_SUB, now - 60)
        assertTrue(AdvancedFeaturesManager.isEntitlementExpired())
        assertFalse(AdvancedFeaturesManager.isUnlocked())
        AdvancedFeaturesManager.setDemoMode(true)
        AdvancedFeaturesManager.setAdvancedEnabled(true)
        // Demo mode and the advanced switch have no effect while locked.
        assertFalse("features follow the lock", AdvancedFeaturesManager.isDemoMode())
    }

    @Test
    fun wrongActivationCodesAreRefused() {
        // Blank, malformed, plain-word and hex-string codes must all be refused.
        for (code in listOf("", "   ", "1234-5678", "activation", "89f4b91cf96b40236d62db4509e891abc73826ee48795f99bf51020abb6ddb73")) {
            assertFalse(AdvancedFeaturesManager.tryActivate(code))
        }
        assertFalse(AdvancedFeaturesManager.isUnlocked())
    }

    @Test
    fun serverGrantUpgradesAnExpiringCodeAndItsRevokeRestoresIt() {
        val codeExpiry = now + 3600
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_CODE, codeExpiry)
        // A server expiry earlier than the code's is refused, while 0L is accepted and takes over
        // as SOURCE_SERVER.
        assertFalse("an earlier server expiry is refused", AdvancedFeaturesManager.applyServerGrant(now + 60))
        assertTrue(AdvancedFeaturesManager.applyServerGrant(0L))
        assertEquals(AdvancedFeaturesManager.SOURCE_SERVER, AdvancedFeaturesManager.getEntitlementSource())
        // Revoking the server grant brings back the code credential with its original expiry, so
        // the code credential is kept underneath.
        AdvancedFeaturesManager.revokeServerGrantIfAny()
        assertEquals(AdvancedFeaturesManager.SOURCE_CODE, AdvancedFeaturesManager.getEntitlementSource())
        assertEquals(codeExpiry, AdvancedFeaturesManager.getEntitlementExpiresAt())
    }

    @Test
    fun deviceConfigWithoutAGrantRevokesAServerCredential() {
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_SERVER, 0L)
        backend = TestSupport.startStub("Backend", 18080)
        // The Backend stub's config carries no grant, and the revocation happens in the
        // background, hence the wait.
        DeviceConfigClient.fetchAndApply(app)
        TestSupport.waitFor("revoked") { AdvancedFeaturesManager.getEntitlementSource() == null }
        assertFalse(AdvancedFeaturesManager.isUnlocked())
        assertTrue(TrustedTime.isCalibrated())
    }

    @Test
    fun trustedTimeNeverGoesBack() {
        val ahead = now + 86_400
        TrustedTime.onServerTime(ahead)
        // A later server time that is lower does not pull the clock back, so it stays at least a
        // day ahead of the wall clock.
        TrustedTime.onServerTime(ahead - 10_000)
        assertTrue(TrustedTime.nowSeconds() >= ahead)
        // A credential that the wall clock would still accept has expired by the server's time.
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_SUB, now + 3600)
        // Trusted now is about a day ahead, so an expiry an hour after the wall clock has already
        // passed.
        assertTrue(AdvancedFeaturesManager.isEntitlementExpired())
    }
}
