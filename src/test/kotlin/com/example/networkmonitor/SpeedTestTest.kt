/*
 * Runs SpeedTestActivity against stub servers started as separate Java processes, choosing the
 * path through the network country code. "us" with the server list gives measChannel
 * ROUTING_PENDING, "us" with an unserved list URL gives CF_FALLBACK, and "cn" gives CHINA_CDN.
 * While waiting, the download speeds the engine reports are sampled, and their average is checked
 * against a ceiling set by the connection count. Demo mode and the starry theme need no stubs.
 */
package com.example.networkmonitor

import android.content.Context
import android.graphics.Color
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.core.SpeedTestEngine
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.example.networkmonitor.utils.HistoryStore
import com.example.networkmonitor.utils.PreferenceHelper
import com.jalnono.networkmonitor.android.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The speed test, its three measuring paths, demo mode and the starry theme. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    /**
     * Every stub process a test starts; tearDown kills them only after reset has stopped any
     * running test.
     */
    private val stubs = mutableListOf<Process>()

    @Before fun setUp() { TestSupport.acceptPrivacy(); TestSupport.wifi() }
    @After fun tearDown() {
        TestSupport.reset()
        TestSupport.stop(*stubs.toTypedArray())
    }

    /**
     * The telephony country ISO decides between the China path and the others.
     */
    private fun country(cc: String) =
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso(cc)

    private fun mbps(a: SpeedTestActivity, id: Int) = text(a, id).toDouble()

    /**
     * Download speeds sampled once per waitFor poll, only while the engine's phase is DL.
     */
    private val downloadReports = mutableListOf<Double>()

    /** Waits like [waitFor], keeping the download speeds the engine reports meanwhile. */
    private fun waitWatchingDownload(what: String, timeoutMs: Long, condition: () -> Boolean) = waitFor(what, timeoutMs) {
        if (SpeedTestEngine.currentPhase == "DL") downloadReports += SpeedTestEngine.currentDl.toDouble()
        condition()
    }

    /** The stand-in sends each connection at most 2.5 MiB/s, that is 20 Mbps as the engine counts. */
    private fun assertDownloadWithin(connections: Int) {
        // Zero reports are left out. The ceiling with 16 connections is 16 × 20 × 1.1 = 352 Mbps,
        // and with 10 connections it is 220.
        val average = downloadReports.filter { it > 0 }.average()
        assertTrue("average report $average", average > 1.0 && average <= connections * 20 * 1.1)
    }

    @Test
    fun globalPathMeasuresDownloadAndUploadThenSavesAndUploadsTheResult() {
        stubs += TestSupport.startStub("SpeedServer", 18084)
        stubs += TestSupport.startStub("Geo", 18083)
        stubs += TestSupport.startStub("Backend", 18080)
        country("us")
        val a = launch(SpeedTestActivity::class.java).get()
        a.findViewById<View>(R.id.btnStartContainer).performClick()
        waitWatchingDownload("test end", 60_000) { !SpeedTestEngine.isTesting && text(a, R.id.btnStartText) == "GO" }
        // After a full run on this path, measChannel reads ROUTING_PENDING.
        assertEquals("ROUTING_PENDING", SpeedTestEngine.measChannel)
        assertDownloadWithin(16)
        assertTrue(mbps(a, R.id.tvDownloadSpeed) > 1.0)
        assertTrue(text(a, R.id.tvUploadSpeed), mbps(a, R.id.tvUploadSpeed) > 1.0)
        assertEquals("服务器: 杭州互联网服务器", text(a, R.id.tvServerNode))

        // The finished test is the single history record, with the download text the screen shows
        // and network type WIFI.
        val record = HistoryStore.loadSpeed(app).single()
        assertEquals(text(a, R.id.tvDownloadSpeed), record.dl)
        assertEquals("WIFI", record.net)
        // The upload may land after the screen has settled, so it is awaited. Its JSON carries the
        // record's upload figure and the expected location.
        waitFor("speed upload") { TestSupport.uploads("speed").isNotEmpty() }
        val up = JSONObject(TestSupport.uploads("speed").single())
        assertEquals(record.ul, up.getString("upload_mbps"))
        assertEquals("杭州", up.getString("location"))
    }

    @Test
    fun cloudflareFallbackShowsTheDelayAndGoStopsTheTest() {
        stubs += TestSupport.startStub("SpeedServer", 18084)
        country("us")
        val list = System.getProperty("netmon.speed.servers")
        // A list URL the stub does not serve makes the engine fall back. The old property value is
        // put back in finally.
        System.setProperty("netmon.speed.servers", "http://127.0.0.1:18084/no-such-list")
        try {
            // English is switched on, so the delay label has to match the English pattern.
            PreferenceHelper(app).isEnglish = true
            val a = launch(SpeedTestActivity::class.java).get()
            a.findViewById<View>(R.id.btnStartContainer).performClick()
            waitFor("download under way", 30_000) { mbps(a, R.id.tvDownloadSpeed) > 0.0 }
            assertEquals("CF_FALLBACK", SpeedTestEngine.measChannel)
            assertTrue(text(a, R.id.tvPing).matches(Regex("Delay: \\d+ ms")))

            // A second click stops the test at once: isTesting is false right away, the shown
            // download figure holds for 1.5 s, and that figure is the one saved.
            a.findViewById<View>(R.id.btnStartContainer).performClick()
            val shown = text(a, R.id.tvDownloadSpeed)
            assertFalse(SpeedTestEngine.isTesting)
            TestSupport.run(1500)
            assertEquals(shown, text(a, R.id.tvDownloadSpeed))
            assertEquals(shown, HistoryStore.loadSpeed(app).single().dl)

            // Started again at once, the new test runs its own full course: 10 s of download and
            // 10 s of upload, which the stopped test's timers no longer cut short.
            val restarted = System.currentTimeMillis()
            a.findViewById<View>(R.id.btnStartContainer).performClick()
            waitFor("second test end", 60_000) { !SpeedTestEngine.isTesting && text(a, R.id.btnStartText) == "GO" }
            assertTrue(System.currentTimeMillis() - restarted >= 20_000)
            assertTrue(mbps(a, R.id.tvDownloadSpeed) > 1.0 && mbps(a, R.id.tvUploadSpeed) > 1.0)
            assertEquals(2, HistoryStore.loadSpeed(app).size)
        } finally {
            System.setProperty("netmon.speed.servers", list)
        }
    }

    @Test
    fun chinaPathMeasuresAgainstTheCdnSources() {
        stubs += TestSupport.startStub("SpeedServer", 18084)
        country("cn")
        val screen = launch(SpeedTestActivity::class.java)
        val a = screen.get()
        a.findViewById<View>(R.id.btnStartContainer).performClick()
        // The CDN path reports its delay too, here with the default-language label.
        waitWatchingDownload("download under way", 30_000) { mbps(a, R.id.tvDownloadSpeed) > 0.0 }
        assertEquals("CHINA_CDN", SpeedTestEngine.measChannel)
        assertTrue(text(a, R.id.tvPing).matches(Regex("延迟: \\d+ ms")))

        // A screen recreated mid-test (a rotation) keeps receiving the test.
        val b = screen.recreate().get()
        // The recreated screen must itself reach the upload phase and show an upload speed.
        // Meanwhile, the sampled download average must fit 10 connections.
        waitWatchingDownload("upload under way", 30_000) { text(b, R.id.btnStartText) == "上传中..." && mbps(b, R.id.tvUploadSpeed) > 0.0 }
        assertDownloadWithin(10)
    }

    @Test
    fun demoModeRunsItsKeyframesWithoutNetwork() {
        // Demo mode runs with no stub started. Its keyframes end on the fixed values checked
        // below, and the engine is not left testing.
        TestSupport.grantAdvanced("demo")
        val a = launch(SpeedTestActivity::class.java).get()
        a.findViewById<View>(R.id.btnStartContainer).performClick()
        waitFor("demo end", 30_000) { text(a, R.id.btnStartText) == "GO" && text(a, R.id.tvUploadSpeed) == "1001" }
        assertEquals("1949", text(a, R.id.tvDownloadSpeed))
        assertEquals("延迟: 8 ms", text(a, R.id.tvPing))
        assertFalse(SpeedTestEngine.isTesting)
    }

    @Test
    fun starryThemeSwitchesTheScreensColours() {
        TestSupport.grantAdvanced("starry")
        // The starry feature and the speedSpaceTheme preference are both set before launch, so the
        // screen opens with the space background and white texts.
        PreferenceHelper(app).speedSpaceTheme = true
        val a = launch(SpeedTestActivity::class.java).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.spaceBackgroundView).visibility)
        assertEquals(Color.WHITE, a.findViewById<TextView>(R.id.tvDownloadSpeed).currentTextColor)
        assertEquals(Color.WHITE, a.findViewById<TextView>(R.id.tvTitleText).currentTextColor)
    }
}
