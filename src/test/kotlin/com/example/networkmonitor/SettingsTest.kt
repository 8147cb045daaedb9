/*
 * Drives SettingsActivity with the privacy notice accepted and Wi-Fi active. It checks the My info
 * dialog, the callback release on destroy, a refused activation code, and the advanced switches
 * under the master switch. It also checks the upstream-gateway finder both with and without a
 * reachable listener. Stored settings outlive a launch, so a second launch in the same test reads
 * what the first one wrote.
 */
package com.example.networkmonitor

import android.content.ComponentName
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.ui.history.HistoryActivity
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.settings.SettingsActivity
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.PreferenceHelper
import com.jalnono.networkmonitor.android.R
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, My info, the advanced section with its switches, and the upstream-gateway finder. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Only the found-gateway test opens this socket; tearDown closes it so the address and port
     * are free afterwards.
     */
    private var upstream: ServerSocket? = null

    @Before fun setUp() { TestSupport.acceptPrivacy(); TestSupport.wifi() }
    @After fun tearDown() { TestSupport.reset(); upstream?.close() }

    @Test
    fun myInfoShowsVersionDeviceUuidAndInstallDays() {
        // Installed 36 hours ago: the install day counts as day 1, so this is day 2.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 36 * 3600_000L
        val s = launch(SettingsActivity::class.java).get()
        s.findViewById<View>(R.id.rowMyInfo).performClick()
        val info = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("版本: v1.0.0", text(info, R.id.tvAppVersion))
        assertTrue(text(info, R.id.tvDeviceModel).startsWith("机型: "))
        // The UUID shown is the ANDROID_ID that acceptPrivacy writes.
        assertEquals("UUID: 0123456789abcdef", text(info, R.id.tvClientUuid))
        assertEquals("已安装: 2 天", text(info, R.id.tvInstallDays))
        s.findViewById<View>(R.id.rowHistory).performClick()
        // nextStartedActivity reads the intent Robolectric recorded when the history row was
        // clicked.
        assertEquals(ComponentName(app, HistoryActivity::class.java), shadowOf(s).nextStartedActivity.component)
    }

    @Test
    fun leavingTheScreenDropsItsNetworkCallback() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val settings = launch(SettingsActivity::class.java)
        // Launching registers exactly one callback with the shadowed ConnectivityManager, and
        // pause, stop and destroy must unregister it.
        assertEquals(1, cm.networkCallbacks.size)
        settings.pause().stop().destroy()
        assertEquals(0, cm.networkCallbacks.size)
    }

    @Test
    fun aWrongActivationCodeIsRefused() {
        val s = launch(SettingsActivity::class.java).get()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.layoutAdvLocked).visibility)
        s.findViewById<View>(R.id.rowAdvLockHeader).performClick()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.layoutAdvInput).visibility)
        // Any text but the real code ends with the error toast, the manager still locked and the
        // unlocked section hidden.
        s.findViewById<EditText>(R.id.etAdvCode).setText("NOT-THE-CODE")
        s.findViewById<View>(R.id.btnAdvUnlock).performClick()
        assertEquals("授权码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(AdvancedFeaturesManager.isUnlocked())
        assertEquals(View.GONE, s.findViewById<View>(R.id.layoutAdvUnlocked).visibility)
    }

    @Test
    fun grantedSwitchesKeepTheirValuesAndFollowTheMasterSwitch() {
        // Granted with no feature names, so only the master switch starts on.
        TestSupport.grantAdvanced()
        var s = launch(SettingsActivity::class.java).get()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.layoutAdvUnlocked).visibility)
        assertTrue(s.findViewById<SwitchCompat>(R.id.switchAdvancedFeatures).isChecked)
        s.findViewById<SwitchCompat>(R.id.switchDemoMode).performClick()
        s.findViewById<SwitchCompat>(R.id.switchPingCurve).performClick()
        assertTrue(AdvancedFeaturesManager.isDemoMode() && AdvancedFeaturesManager.isPingCurveEnabled())

        // A second launch reads the stored values back: the two clicked switches show checked, and
        // the untouched starry switch does not.
        s = launch(SettingsActivity::class.java).get()
        assertTrue(s.findViewById<SwitchCompat>(R.id.switchDemoMode).isChecked)
        assertTrue(s.findViewById<SwitchCompat>(R.id.switchPingCurve).isChecked)
        assertFalse(s.findViewById<SwitchCompat>(R.id.switchStarryTheme).isChecked)

        // With the master switch off, the feature switches are disabled and isDemoMode reports
        // false. getDemoModePreference still returns the stored true.
        s.findViewById<SwitchCompat>(R.id.switchAdvancedFeatures).performClick()
        assertFalse(s.findViewById<SwitchCompat>(R.id.switchDemoMode).isEnabled)
        assertFalse(AdvancedFeaturesManager.isDemoMode())
        assertTrue(AdvancedFeaturesManager.getDemoModePreference())
    }

    private fun upstreamRow(s: SettingsActivity) = s.findViewById<TextView>(R.id.tvUpstreamGatewayIp)

    @Test
    fun upstreamGatewayIsFoundOnACandidateAndUsedAsAddressOne() {
        upstream = ServerSocket().apply { bind(InetSocketAddress("127.0.1.1", 8080)) }
        val s = launch(SettingsActivity::class.java).get()
        s.findViewById<SwitchCompat>(R.id.switchUpstreamGateway).performClick()
        waitFor("upstream found") { upstreamRow(s).visibility == View.VISIBLE && upstreamRow(s).text == "127.0.1.1" }
        assertEquals("已启用上层网关 127.0.1.1", ShadowToast.getTextOfLatestToast())

        val main = launch(MainActivity::class.java).get()
        // MainActivity launched afterwards must show the found gateway as its first address.
        waitFor("address 1") { text(main, R.id.etGatewayIp) == "127.0.1.1" }

        // Switching off hides the row and clears the stored flag.
        s.findViewById<SwitchCompat>(R.id.switchUpstreamGateway).performClick()
        assertEquals(View.GONE, upstreamRow(s).visibility)
        assertFalse(PreferenceHelper(app).upstreamGatewayEnabled)
    }

    @Test
    fun upstreamGatewayNotFoundAndOffWifi() {
        val s = launch(SettingsActivity::class.java).get()
        s.findViewById<SwitchCompat>(R.id.switchUpstreamGateway).performClick()
        // With no listener anywhere, the wait allows 10 s for the not-found text to appear.
        waitFor("not found", 10_000) { upstreamRow(s).text == "未获取到上层网关" }

        // With no active network, a fresh launch disables the switch and dims its row to alpha
        // 0.45.
        TestSupport.noNetwork()
        val off = launch(SettingsActivity::class.java).get()
        assertFalse(off.findViewById<SwitchCompat>(R.id.switchUpstreamGateway).isEnabled)
        assertEquals(0.45f, off.findViewById<View>(R.id.rowUpstreamGateway).alpha)
    }
}
