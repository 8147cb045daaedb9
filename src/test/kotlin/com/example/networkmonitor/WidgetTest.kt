/*
 * Robolectric tests that drive the ping and speed home-screen widgets through the shadow
 * AppWidgetManager. Each test creates a widget, reads text from its rendered views, clicks its
 * buttons and waits until the PingEngine or SpeedTestEngine singletons change state. The ping test
 * points both addresses at loopback. The speed test starts an external server process on port
 * 18084 and presets the engine's last results. After each test, tearDown resets the shared state
 * and stops that process.
 */
package com.example.networkmonitor

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.core.SpeedTestEngine
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.example.networkmonitor.widget.PingWidgetProvider
import com.example.networkmonitor.widget.SpeedWidgetProvider
import com.jalnono.networkmonitor.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ping and speed widgets. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Set only by the speed test; it stays null in the ping test, and tearDown passes it to
     * TestSupport.stop either way.
     */
    private var speed: Process? = null
    private val awm get() = shadowOf(AppWidgetManager.getInstance(app))

    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(speed) }

    /**
     * Finds the view by id in the widget's current view on every call, so waitFor loops see later
     * updates.
     */
    private fun widgetText(id: Int, view: Int) = awm.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun pingWidgetStartsAndStopsTheEngineAndFollowsIt() {
        TestSupport.wifi()
        // commit writes synchronously, so the values are stored before createWidget makes the
        // provider render for the first time.
        app.getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit()
            .putString("ip1", "127.0.0.1").putString("ip2", "127.0.0.1").putString("count", "0").commit()
        val id = awm.createWidget(PingWidgetProvider::class.java, R.layout.widget_ping)
        assertEquals("状态: 待机中", widgetText(id, R.id.tv_widget_status))
        assertEquals("开始监测", widgetText(id, R.id.btn_widget_ping_start))

        awm.getViewFor(id).findViewById<View>(R.id.btn_widget_ping_start).performClick()
        waitFor("engine running") { PingEngine.isMonitoring }
        // This wait allows 20 seconds, longer than the default, because the status changes only
        // after the engine has done several ticks.
        waitFor("widget follows the ticks", 20_000) { widgetText(id, R.id.tv_widget_status) == "状态: 网络正常" }
        assertEquals("停止监测", widgetText(id, R.id.btn_widget_ping_start))
        // toInt throws on text that is not a number, so a blank or non-numeric value fails the
        // test here.
        assertTrue(widgetText(id, R.id.tv_w_e_s_val).toInt() >= 3)
        assertEquals("● IP 2 127.0.0.1", widgetText(id, R.id.tv_widget_ip2_title))

        // A second click on the same button toggles monitoring off, and the label returns to its
        // idle text.
        awm.getViewFor(id).findViewById<View>(R.id.btn_widget_ping_start).performClick()
        waitFor("engine stopped") { !PingEngine.isMonitoring }
        assertEquals("开始监测", widgetText(id, R.id.btn_widget_ping_start))
    }

    @Test
    fun speedWidgetShowsTheLastValuesStartsATestAndOpensTheScreen() {
        TestSupport.wifi()
        speed = TestSupport.startStub("SpeedServer", 18084)
        // These are set before createWidget so that the first render shows them without any test
        // running.
        SpeedTestEngine.currentDl = "123.4"; SpeedTestEngine.currentUl = "56.7"; SpeedTestEngine.currentPing = "9"
        val id = awm.createWidget(SpeedWidgetProvider::class.java, R.layout.widget_speed)
        assertEquals("123.4", widgetText(id, R.id.tv_widget_dl))
        assertEquals("Delay: 9 ms", widgetText(id, R.id.tv_widget_ping))
        assertEquals(View.VISIBLE, awm.getViewFor(id).findViewById<View>(R.id.container_ul).visibility)

        awm.getViewFor(id).findViewById<View>(R.id.btn_widget_speed_go).performClick()
        waitFor("test running") { SpeedTestEngine.isTesting }
        // Both conditions must hold together: a download figure above zero in the widget, and the
        // engine in phase "DL".
        waitFor("download shown", 30_000) { widgetText(id, R.id.tv_widget_dl).toDouble() > 0.0 && SpeedTestEngine.currentPhase == "DL" }
        assertEquals("...", widgetText(id, R.id.btn_widget_speed_go))
        // The assertion follows at once, so stopAll has to clear isTesting before it returns.
        SpeedTestEngine.stopAll()
        assertFalse(SpeedTestEngine.isTesting)

        // Clicking the widget root has to start SpeedTestActivity, which the shadow application
        // records as the next started activity.
        awm.getViewFor(id).findViewById<View>(R.id.widget_speed_root).performClick()
        assertEquals(ComponentName(app, SpeedTestActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }
}
