/*
 * Checks the path from the main screen's management tab into ManagementActivity's WebView, and the
 * Wi-Fi-only guard on that tab. On Wi-Fi the tab starts the activity with the gateway URL as an
 * extra. The test builds ManagementActivity from that same intent and checks that the WebView
 * loads the URL with JavaScript on. After the shadows switch to cellular, the same tab only shows
 * a toast.
 */
package com.example.networkmonitor

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.text
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.management.ManagementActivity
import com.jalnono.networkmonitor.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Router management in a WebView, on Wi-Fi only. */
@RunWith(RobolectricTestRunner::class)
class ManagementTest {

    @Before fun setUp() = TestSupport.acceptPrivacy()
    @After fun tearDown() = TestSupport.reset()

    /** The glass bar's tab [index]: bar → capsule → row of tabs. */
    private fun tab(a: MainActivity, index: Int): View =
        ((a.findViewById<ViewGroup>(R.id.glassNavBar).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index)

    @Test
    fun managementTabOpensTheGatewayPageOnWifiOnly() {
        TestSupport.wifi()
        val a = launch(MainActivity::class.java).get()
        waitFor("wifi card") { text(a, R.id.tvNetSsid) == "HomeNet" }
        // Index 2 is the management tab; on Wi-Fi its click is recorded as a started activity
        // whose GATEWAY_URL is built from the gateway 127.0.0.1.
        tab(a, 2).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals("http://127.0.0.1", intent.getStringExtra("GATEWAY_URL"))

        val m = Robolectric.buildActivity(ManagementActivity::class.java, intent).setup().get()
        assertEquals("http://127.0.0.1", shadowOf(m.findViewById<WebView>(R.id.webViewManagement)).lastLoadedUrl)
        assertEquals(true, m.findViewById<WebView>(R.id.webViewManagement).settings.javaScriptEnabled)

        TestSupport.cellular()
        tab(a, 2).performClick()
        // Lets queued work run so the toast exists before it is read.
        TestSupport.run(100)
        assertEquals("远程管理仅在 Wi-Fi 连接时可用", ShadowToast.getTextOfLatestToast())
    }
}
