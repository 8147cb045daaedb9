/*
 * Robolectric tests of the app's traffic with stub processes, Backend on port 18080 and Geo on
 * 18083, which TestSupport starts. TestSupport.uploads reads back what was sent, by kind. The
 * tests cover the start-up report, a forced update dialog, the states of the check-update button,
 * and downloading and installing an update with a cancelled second run. tearDown stops whichever
 * stubs are still held in backend and geo. myInfo stores the SettingsActivity in settings so later
 * checks can read the activities it started.
 */
package com.example.networkmonitor

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.settings.SettingsActivity
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.PreferenceHelper
import com.example.networkmonitor.utils.TrustedTime
import com.jalnono.networkmonitor.android.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start-up report, device config, advanced status, update check and download. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private var backend: Process? = null
    private var geo: Process? = null

    @Before fun setUp() { TestSupport.acceptPrivacy(); TestSupport.wifi() }
    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(backend, geo) }

    @Test
    fun startupReportDeviceConfigAndStatusReachTheBackend() {
        backend = TestSupport.startStub("Backend", 18080)
        geo = TestSupport.startStub("Geo", 18083)
        launch(MainActivity::class.java)
        // The start-up report and the advanced status are sent in the background, so the test
        // polls up to 40 seconds for both.
        waitFor("start-up report", 40_000) { TestSupport.uploads("startup").isNotEmpty() && TestSupport.uploads("advstatus").isNotEmpty() }
        // single() also asserts that exactly one start-up report was sent.
        val startup = JSONObject(TestSupport.uploads("startup").single())
        assertEquals(PreferenceHelper(app).getClientUuid(), startup.getString("client_uuid"))
        // The location is expected to come from the Geo stub started alongside.
        assertEquals("杭州", startup.getString("location"))
        assertTrue(startup.getString("network_env").contains("WiFi (HomeNet)"))
        assertEquals("1.0.0", startup.getString("app_version"))
        // The config calibrated the trusted time and granted nothing.
        assertTrue(TrustedTime.isCalibrated())
        assertFalse(AdvancedFeaturesManager.isUnlocked())
        assertEquals(0, JSONObject(TestSupport.uploads("advstatus").last()).getInt("adv_unlocked"))
    }

    @Test
    fun aForcedNewerVersionShowsTheBadgeAndItsDialog() {
        // The extra arguments give the stub's port, the version it offers, its upload log and the
        // "force" mode.
        backend = TestSupport.startStub("Backend", 18080, "18080", "2.0.0", "target/backend-uploads.log", "force")
        val a = launch(MainActivity::class.java).get()
        waitFor("update badge", 40_000) { a.findViewById<View>(R.id.ivUpdateBadge).visibility == View.VISIBLE }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // Either no negative button exists or it is hidden, so a forced update offers no visible
        // way to decline.
        assertNull(dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE })
    }

    /**
     * Set only by myInfo, so a test must call myInfo before anything reads settings.
     */
    private lateinit var settings: SettingsActivity

    /**
     * Switches to English first so the label assertions match. It returns the content of the
     * latest dialog, the one opened by tapping My Info.
     */
    private fun myInfo(): View {
        PreferenceHelper(app).isEnglish = true
        val s = launch(SettingsActivity::class.java).get()
        settings = s
        s.findViewById<View>(R.id.rowMyInfo).performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** Taps the found update and the detail dialog's "Update Now". */
    private fun updateNow(info: View) {
        // Needs an update already found. The tap on the check button opens the detail dialog, and
        // its positive button starts the update; running 100 ms lets that step begin.
        info.findViewById<View>(R.id.btnCheckUpdate).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.run(100)
    }

    private fun checkLabel(info: View) = info.findViewById<TextView>(R.id.btnCheckUpdate).text.toString()

    @Test
    fun checkButtonReportsUpToDateAndFailure() {
        // The stub offers 1.0.0, the same version the start-up report carries, so the check ends
        // "Already Up to Date".
        backend = TestSupport.startStub("Backend", 18080, "18080", "1.0.0")
        var info = myInfo()
        assertEquals("Check for updates", checkLabel(info))
        info.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor("up to date") { checkLabel(info) == "Already Up to Date" }

        // Nulled after stopping so tearDown does not stop it a second time; the next check then
        // has no backend and shows the retry label.
        TestSupport.stop(backend); backend = null
        info.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor("failure") { checkLabel(info) == "Check Failed, Tap to Retry" }
    }

    @Test
    fun updateDownloadsWithProgressAsksTheInstallerAndCanBeCancelled() {
        backend = TestSupport.startStub("Backend", 18080, "18080", "2.0.0")
        val info = myInfo()
        info.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor("update found") { checkLabel(info) == "Update Available v2.0.0" }

        // Without the install permission the permission dialog shows.
        updateNow(info)
        waitFor("permission dialog") {
            ShadowDialog.getLatestDialog().window!!.decorView.let { TestSupport.texts(it) }.contains("Install permission required")
        }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updateNow(info)
        val progress = ShadowDialog.getLatestDialog()
        // The progress text's ending names the 2.0 MB total.
        waitFor("progress") { progress.findViewById<TextView>(R.id.tvDownloadProgress).text.endsWith("/ 2.0 MB") }
        var install: Intent? = null
        waitFor("installer asked", 30_000) {
            // Each poll drains the queue of started activities, which empties as it is read, so a
            // found install intent is kept across polls.
            install = install ?: generateSequence { shadowOf(settings).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The progress dialog has closed by the time the installer intent appears.
        assertFalse(progress.isShowing)

        // Cancel stops a second download and closes its dialog.
        updateNow(info)
        val second = ShadowDialog.getLatestDialog()
        waitFor("second download under way") { second.findViewById<TextView>(R.id.tvDownloadProgress).text.isNotEmpty() }
        second.findViewById<View>(R.id.btnCancelDownload).performClick()
        assertFalse(second.isShowing)
        // Waits 1.5 seconds after cancelling, then drains the queue again to show that the
        // cancelled download never asks the installer.
        TestSupport.run(1500)
        assertTrue(generateSequence { shadowOf(settings).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }
}
