/*
 * Launches MainActivity with privacy already accepted and a network shaped by TestSupport's Wi-Fi,
 * cellular or no-network shadows. Each case then polls the network card until its background
 * binding has filled the expected field. The checks cover how raw connection data becomes display
 * text: frequency to band and channel, Wi-Fi standard to badge, EARFCN to LTE band, and a saved or
 * derived device name. The last case flips the language switch, and labels, the action button and
 * the default device name all redraw in English.
 */
package com.example.networkmonitor

import android.net.wifi.ScanResult
import android.view.View
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.utils.PreferenceHelper
import com.jalnono.networkmonitor.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network card and the language switch of the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before fun setUp() = TestSupport.acceptPrivacy()
    @After fun tearDown() = TestSupport.reset()

    @Test
    fun wifiCardShowsTheConnectionFromTheShadows() {
        // 5180 MHz gives the 5G band and channel 36, and the 11be standard is what the badge shows
        // as Wi-Fi 7.
        TestSupport.wifi(ssid = "HomeNet", bssid = "28:d2:44:01:02:03", frequency = 5180, rssi = -48, linkSpeed = 866,
            standard = ScanResult.WIFI_STANDARD_11BE)
        val a = launch(MainActivity::class.java).get()
        waitFor("wifi card") { text(a, R.id.tvNetSsid) == "HomeNet" }
        assertEquals("Wi-Fi 7", text(a, R.id.tvNetBadge))
        assertEquals(listOf("5G", "CH 36", "-48 dBm", "866 Mbps"),
            listOf(R.id.tvNetP1Val, R.id.tvNetP2Val, R.id.tvNetP3Val, R.id.tvNetP4Val).map { text(a, it) })
        // The router brand comes from the BSSID's prefix, and the gateway from DHCP.
        assertEquals("我的 Xiaomi 路由器", text(a, R.id.etDeviceName))
        assertEquals("127.0.0.1", text(a, R.id.etGatewayIp))
        assertTrue(text(a, R.id.tvNetDetail).startsWith("5G Wi-Fi 7 CH:36 RSSI:-48dBm 866Mbps"))
    }

    @Test
    fun aNameGivenToTheNetworkIsRemembered() {
        TestSupport.wifi(ssid = "Office", bssid = "aa:bb:cc:00:11:22")
        // A name saved under the SSID takes precedence over the brand-derived default in the
        // device name field.
        PreferenceHelper(TestSupport.app).saveWifiNameBySsid("Office", "Desk router")
        val a = launch(MainActivity::class.java).get()
        waitFor("saved name") { text(a, R.id.etDeviceName) == "Desk router" }
    }

    @Test
    fun cellularCardShowsOperatorGenerationBandAndSignal() {
        // EARFCN 1300 lands in band B3, and the rssnr of 20 shows in the fourth cell as 5.0 dB.
        TestSupport.cellular(operator = "Stub Mobile", earfcn = 1300, rsrp = -95, rssnr = 20)
        val a = launch(MainActivity::class.java).get()
        waitFor("cellular card") { text(a, R.id.tvNetSsid) == "Stub Mobile" }
        assertEquals(listOf("B3", "4G", "-95 dBm", "5.0 dB"),
            listOf(R.id.tvNetP1Val, R.id.tvNetP2Val, R.id.tvNetP3Val, R.id.tvNetP4Val).map { text(a, it) })
    }

    @Test
    fun withoutANetworkTheCardSaysNotConnected() {
        TestSupport.noNetwork()
        // English is chosen before launch so the card's status reads Not Connected from the first
        // bind.
        PreferenceHelper(TestSupport.app).isEnglish = true
        val a = launch(MainActivity::class.java).get()
        waitFor("no network") { text(a, R.id.tvNetEnv) == "Not Connected" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNetNoConn).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.llNetParams).visibility)
    }

    @Test
    fun languageSwitchTurnsTheLabels() {
        TestSupport.wifi()
        val a = launch(MainActivity::class.java).get()
        waitFor("wifi card") { text(a, R.id.tvNetP1Lbl) == "频段" }
        assertEquals("开始监测", text(a, R.id.btnAction))
        a.findViewById<View>(R.id.tvLangSwitch).performClick()
        waitFor("english labels") { text(a, R.id.tvNetP1Lbl) == "Band" }
        assertEquals("Start Monitoring", text(a, R.id.btnAction))
        assertEquals("Monitoring Config", text(a, R.id.tvConfigTitle))
        assertEquals("My Xiaomi Router", text(a, R.id.etDeviceName))
        // The switch label names the language it switches to, so in English mode it shows 中文.
        assertEquals("中文", text(a, R.id.tvLangSwitch))
    }
}
