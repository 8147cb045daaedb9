/*
 * Robolectric tests of the router status card, demo mode, the live latency curve and the
 * screenshot. They run with native graphics so PingCurveView really paints into a bitmap. Each
 * test starts with privacy accepted and Wi-Fi set. Afterwards TestSupport.reset runs and any stub
 * process held in router is stopped. The first test reads the card from the Router stub and
 * switches to cellular; the second checks the card without a router and with demo values. The
 * third measures curve pixels and waits for the screenshot toast.
 */
package com.example.networkmonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.view.PingCurveView
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.DemoManager
import com.jalnono.networkmonitor.android.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The router status card, demo mode, the live latency curve and the screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdvancedTest {
    /**
     * Null unless a test starts the Router stub, so tearDown may pass null to stop.
     */
    private var router: Process? = null

    @Before fun setUp() { TestSupport.acceptPrivacy(); TestSupport.wifi() }
    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(router) }

    private fun card(a: MainActivity) = a.findViewById<View>(R.id.cardCpeInclude)

    @Test
    fun routerCardShowsTheRoutersStatusRefreshesAndSwitchesAutoRefresh() {
        // The Router stub listens on port 80, and the advanced "router" grant is needed before
        // launch for the card to appear.
        router = TestSupport.startStub("Router", 80)
        TestSupport.grantAdvanced("router")
        val a = launch(MainActivity::class.java).get()
        waitFor("router card") { card(a).visibility == View.VISIBLE }
        assertEquals("Stand-in CPE X1", text(a, R.id.tvCpeVal00))
        assertEquals("n78", text(a, R.id.tvCpeVal20))
        assertEquals("-85 dBm", text(a, R.id.tvCpeVal21))
        // The uptime must read zero days, zero hours and zero minutes, with only the seconds free.
        assertTrue(text(a, R.id.tvCpeVal02).matches(Regex("0天 00:00:\\d\\d")))

        a.findViewById<View>(R.id.btnCpeRefresh).performClick()
        // A tap refreshes by hand, so the mode label stays "手动", while a long-press switches to
        // "自动" and is stored in AdvancedFeaturesManager.
        waitFor("refreshed") { text(a, R.id.tvCpeLastUpdated) == "更新: 刚刚" }
        assertEquals("手动", text(a, R.id.tvCpeRefreshMode))
        a.findViewById<View>(R.id.btnCpeRefresh).performLongClick()
        assertEquals("自动", text(a, R.id.tvCpeRefreshMode))
        assertTrue(AdvancedFeaturesManager.isCpeAutoRefresh())

        // On cellular the card goes away.
        TestSupport.cellular()
        // After switching to cellular, the test taps the language switch and then waits for the
        // card to disappear.
        a.findViewById<View>(R.id.tvLangSwitch).performClick()
        waitFor("card hidden") { card(a).visibility == View.GONE }
    }

    @Test
    fun routerCardStaysHiddenWithTheRouterDownAndDemoModeShowsTheDemoValues() {
        TestSupport.grantAdvanced("router")
        var a = launch(MainActivity::class.java).get()
        // Gives the app two seconds with no Router stub running; the card must still be hidden.
        TestSupport.run(2000)
        assertEquals(View.GONE, card(a).visibility)

        AdvancedFeaturesManager.setDemoMode(true)
        // Demo mode is turned on and the activity launched again, and the card then shows
        // DemoManager's values and the demo SSID.
        a = launch(MainActivity::class.java).get()
        waitFor("demo card") { card(a).visibility == View.VISIBLE }
        assertEquals(DemoManager.CPE_MODEL, text(a, R.id.tvCpeVal00))
        assertEquals(DemoManager.CPE_SINR, text(a, R.id.tvCpeVal22))
        assertEquals("Acme_Ultra_5G", text(a, R.id.tvNetSsid))
    }

    @Test
    fun liveCurveDrawsBothSeriesAndTheScreenshotIsSaved() {
        TestSupport.grantAdvanced("curve")
        val a = launch(MainActivity::class.java).get()
        waitFor("wifi card") { text(a, R.id.tvNetSsid) == "HomeNet" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnScreenshot).visibility)
        a.findViewById<EditText>(R.id.etGatewayIp).setText("127.0.0.1")
        a.findViewById<EditText>(R.id.etExternalIp).setText("127.0.0.1")
        // A total count of 0, the value the history shows as ∞, so probing continues while the
        // test waits.
        a.findViewById<EditText>(R.id.etTotalCount).setText("0")
        a.findViewById<View>(R.id.btnAction).performClick()
        // Waiting for at least four probes to IP2 gives the second series several points before
        // drawing.
        waitFor("curve card") { PingEngine.ip2Data.sent >= 4 && a.findViewById<View>(R.id.cardLiveCurve).visibility == View.VISIBLE }
        assertTrue(text(a, R.id.tvCurveValue1).matches(Regex("\\d+ ms")))

        val curve = a.findViewById<PingCurveView>(R.id.liveCurveView)
        val bmp = Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888)
        // Measures and lays out the curve at a fixed 600×240 so it draws the same way whatever the
        // screen layout.
        curve.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        curve.layout(0, 0, 600, 240)
        curve.draw(Canvas(bmp))
        // Writes the render under target for inspection; the assertions read the bitmap, not the
        // file.
        File("target/live-curve.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(600 * 240).also { bmp.getPixels(it, 0, 600, 0, 0, 600, 240) }
        // Blue #0A84FF has red 10 and blue 255, which passes red < 60 and blue > 200. Green
        // #34C759 (52, 199, 89) passes the second check. The alpha test rules out the transparent
        // background.
        assertTrue("blue series", pixels.any { Color.blue(it) > 200 && Color.red(it) < 60 && Color.alpha(it) > 0 })
        assertTrue("green series", pixels.any { Color.green(it) > 150 && Color.red(it) < 100 && Color.blue(it) < 120 && Color.alpha(it) > 0 })

        a.findViewById<View>(R.id.btnScreenshot).performClick()
        // Saving can take a while, so the wait allows up to 20 seconds for any toast before
        // checking its text.
        waitFor("screenshot", 20_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast())
    }
}
