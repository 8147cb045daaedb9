package com.example.networkmonitor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.ToneGenerator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.service.PingForegroundService
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.utils.ExportHelper
import com.example.networkmonitor.utils.HistoryStore
import com.jalnono.networkmonitor.android.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Ping monitoring from the main screen, its rounds, uploads and export. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    /**
     * Tone types played when the status turns normal and when the network is judged dead; tones
     * counts how often each has played.
     */
    private companion object { const val NORMAL_TONE = ToneGenerator.TONE_DTMF_D; const val DEAD_TONE = ToneGenerator.TONE_CDMA_HIGH_L }
    private var backend: Process? = null

    @Before fun setUp() { TestSupport.acceptPrivacy(); TestSupport.wifi() }
    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(backend) }

    /**
     * Waiting for the card first means the binding that fills etGatewayIp has already run when the
     * targets are typed over it.
     */
    private fun ready(count: String): MainActivity {
        val a = launch(MainActivity::class.java).get()
        waitFor("wifi card") { text(a, R.id.tvNetSsid) == "HomeNet" }
        a.findViewById<EditText>(R.id.etGatewayIp).setText("127.0.0.1")
        a.findViewById<EditText>(R.id.etExternalIp).setText("localhost")
        a.findViewById<EditText>(R.id.etTotalCount).setText(count)
        return a
    }

    /**
     * Each unit is a view whose number sits in its own tvValue child.
     */
    private fun cell(a: MainActivity, unit: Int) = a.findViewById<View>(unit).let { text(it, R.id.tvValue) }

    /** How often the tone that marks a change to normal or to disconnected has played. */
    private fun tones(type: Int) = ShadowToneGenerator.getPlayedTones().count { it.type() == type }

    @Test
    fun aCountedRoundEndsByItselfIsUploadedAndGoesIntoHistory() {
        backend = TestSupport.startStub("Backend", 18080)
        val a = ready("5")
        a.findViewById<View>(R.id.btnAction).performClick()
        // Starting a round starts PingForegroundService, which the application shadow records.
        assertEquals(ComponentName(app, PingForegroundService::class.java), shadowOf(app).nextStartedService.component)
        waitFor("round end", 20_000) { text(a, R.id.tvStatus).startsWith("监测完成") }

        assertEquals("监测完成: 网络正常", text(a, R.id.tvStatus))
        // A 5-ping round with no loss: each target's three cells read 5, 0 and 0.0%.
        assertEquals(listOf("5", "0", "0.0%"), listOf(R.id.unit_g_s, R.id.unit_g_l, R.id.unit_g_r).map { cell(a, it) })
        assertEquals(listOf("5", "0", "0.0%"), listOf(R.id.unit_e_s, R.id.unit_e_l, R.id.unit_e_r).map { cell(a, it) })
        assertTrue(text(a, R.id.g_delay).matches(Regex("响应: Min:\\d+\\.\\d Max:\\d+\\.\\d Ave:\\d+\\.\\d ms")))
        assertEquals("IP 2  localhost", text(a, R.id.tvTitleIp2))
        // The change to normal plays its tone once, and the end of the round stops the service
        // again.
        assertEquals(1, tones(NORMAL_TONE))
        assertEquals(ComponentName(app, PingForegroundService::class.java), shadowOf(app).nextStoppedService.component)

        val record = HistoryStore.loadPing(app).single()
        assertEquals(5, record.sent2)
        // History keeps the round's counts and one latency sample per ping to the second target.
        assertEquals(5, record.s2!!.size)

        waitFor("final snapshot upload") { TestSupport.uploads("ping").any { JSONObject(it).getInt("snapshot_final") == 1 } }
        val snaps = TestSupport.uploads("ping").map { JSONObject(it) }
        // All snapshots of the round share one round_id; the final one reports sent_count 10 for
        // two targets of five pings each, plus the five samples.
        assertEquals(1, snaps.map { it.getString("round_id") }.distinct().size)
        val last = snaps.first { it.getInt("snapshot_final") == 1 }
        assertEquals(10, last.getInt("sent_count"))
        assertEquals(5, last.getJSONArray("latency_samples2").length())
    }

    @Test
    fun endlessMonitoringStopsThroughTheConfirmDialog() {
        val a = ready("0")
        a.findViewById<View>(R.id.btnAction).performClick()
        // At least three sends to the second target prove that the endless round is running before
        // the stop is tried.
        waitFor("three sends") { PingEngine.isMonitoring && PingEngine.ip2Data.sent >= 3 }
        assertEquals("停止监测", text(a, R.id.btnAction))
        a.findViewById<View>(R.id.btnAction).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("是否确认停止当前的实时网络监测？", text(dialog.window!!.decorView, R.id.tvStopMessage))
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming stops the engine at once, and the button and status return to the idle and
        // finished texts.
        assertTrue(!PingEngine.isMonitoring)
        assertEquals("开始监测", text(a, R.id.btnAction))
        assertTrue(text(a, R.id.tvStatus).startsWith("监测完成"))
    }

    @Test
    fun losingTheNetworkCountsLossesAndAnOutage() {
        val a = ready("0")
        a.findViewById<View>(R.id.btnAction).performClick()
        waitFor("four sends") { PingEngine.isMonitoring && PingEngine.ip2Data.sent >= 4 }
        // Removing the network mid-round must lead to one outage, the no-network status, at least
        // eight losses per target and one dead tone.
        TestSupport.noNetwork()
        waitFor("outage", 20_000) { a.findViewById<View>(R.id.tvOutageCount).visibility == View.VISIBLE }
        assertEquals("断网 1 次", text(a, R.id.tvOutageCount))
        assertTrue(text(a, R.id.tvLastDeadTime).matches(Regex("最近断网 \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("监测状态: 无网络连接", text(a, R.id.tvStatus))
        assertTrue(cell(a, R.id.unit_g_l).toInt() >= 8 && cell(a, R.id.unit_e_l).toInt() >= 8)
        assertEquals(1, tones(DEAD_TONE))
    }

    @Test
    fun loopMonitoringNeedsACountAndRestartsItsRounds() {
        val a = ready("0")
        // A long click asks for loop mode, which refuses a count of 0 with a toast and leaves the
        // engine idle.
        a.findViewById<View>(R.id.btnAction).performLongClick()
        TestSupport.run(100)
        assertEquals("循环监测需设置有限次数（不能为 0）", ShadowToast.getTextOfLatestToast())
        assertTrue(!PingEngine.isMonitoring)

        a.findViewById<EditText>(R.id.etTotalCount).setText("3")
        a.findViewById<View>(R.id.btnAction).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnLoopConfirm).performClick()
        // With a count of 3 the loop restarts by itself; the button shows the round number, and
        // the second round sends and plays its own normal tone.
        waitFor("second round", 20_000) { text(a, R.id.btnAction) == "停止循环 · 第2次" }
        waitFor("second round runs") { PingEngine.isMonitoring && PingEngine.ip2Data.sent >= 1 }
        waitFor("second round's normal tone") { tones(NORMAL_TONE) >= 2 }
    }

    @Test
    fun doubleTapOnThePulseLocksTheScreenWhileMonitoring() {
        val a = ready("0")
        val pulse = a.findViewById<ImageView>(R.id.ivPulseIcon)
        // Before monitoring starts, a double tap leaves the pulse icon as it is; the lock engages
        // only while monitoring.
        pulse.performClick(); pulse.performClick()
        assertEquals(R.drawable.ic_pulse, shadowOf(pulse.drawable).createdFromResId)
        a.findViewById<View>(R.id.btnAction).performClick()
        waitFor("monitoring") { PingEngine.isMonitoring }
        pulse.performClick(); pulse.performClick()
        assertEquals(R.drawable.ic_lock, shadowOf(pulse.drawable).createdFromResId)
        // A touch away from the pulse icon is swallowed while locked.
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5000f, 5000f, 0)
        assertTrue(a.dispatchTouchEvent(down))
        // A second double tap unlocks and restores the pulse icon.
        pulse.performClick(); pulse.performClick()
        assertEquals(R.drawable.ic_pulse, shadowOf(pulse.drawable).createdFromResId)
    }

    @Test
    fun foregroundServicePostsItsNotification() {
        // Built directly with flags 0 and start id 1, the service must post its foreground
        // notification on its declared channel.
        val service = Robolectric.buildService(PingForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("正在监测网络…", shadowOf(notification).contentText)
        assertEquals(PingForegroundService.CHANNEL_ID, notification.channelId)
        assertEquals(R.drawable.ic_pulse, notification.smallIcon.resId)
    }

    @Test
    fun exportWritesTheReportAndOpensItThroughTheFileProvider() {
        // A viewer that accepts VIEW for text/plain content URIs is registered so that the
        // export's open intent resolves.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("text/plain") })
        val a = ready("2")
        a.findViewById<View>(R.id.btnAction).performClick()
        waitFor("round end", 20_000) { text(a, R.id.tvStatus).startsWith("监测完成") }

        ExportHelper.exportPingReport(a, "Desk", "WiFi (HomeNet)", "detail", "00:00:02", PingEngine.resolvedIp2,
            PingEngine.detailedIp2Log, PingEngine.ip2Data)
        TestSupport.run(100)
        // No toast was shown during the export.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // Started activities are drained until the VIEW intent, whose URI must carry the app's
        // FileProvider authority.
        val opened = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("com.jalnono.networkmonitor.android.fileprovider", opened.data!!.authority)
        val report = a.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("Ping_Report_") }.readText()
        assertTrue(report.contains("Device: Desk"))
        // The summary line states a 2-ping round with no loss.
        assertTrue(report.contains("2 sent, 2 rec, 0.0% loss"))
    }
}
