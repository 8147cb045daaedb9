/*
 * Drives MainActivity's first-start privacy dialog under Robolectric. Privacy is not accepted
 * beforehand, so on launch the dialog is the latest one shown. One case declines and checks that
 * the activity finishes with nothing stored. The other opens both policy texts, then agrees and
 * waits for the Wi-Fi card, which binds only once acceptance has run.
 */
package com.example.networkmonitor

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.ui.main.MainActivity
import com.jalnono.networkmonitor.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The privacy dialog on first start. */
@RunWith(RobolectricTestRunner::class)
class FirstStartTest {

    @After fun tearDown() = TestSupport.reset()

    @Test
    fun declineClosesTheApp() {
        val activity = launch(MainActivity::class.java).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.btnPrivacyDecline).performClick()
        assertTrue(activity.isFinishing)
        // Declining leaves privacy_accepted unset in the net_mon preferences, so this read falls
        // back to its default of false.
        assertFalse(TestSupport.app.getSharedPreferences("net_mon", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false))
    }

    @Test
    fun policyTextsOpenAndAgreeInitialisesTheApp() {
        // The Wi-Fi shadows are set before launch so the card has a network to bind once Agree
        // runs.
        TestSupport.wifi()
        val activity = launch(MainActivity::class.java).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        dialog.findViewById<View>(R.id.tvLinkPrivacy).performClick()
        val privacy = ShadowDialog.getLatestDialog()
        assertEquals("《隐私政策》", privacy.findViewById<TextView>(R.id.tvDetailTitle).text.toString())
        assertTrue(privacy.findViewById<TextView>(R.id.tvDetailContent).text.contains("隐私政策"))
        // Each link opens its own detail dialog; closing this one first makes the service text the
        // latest dialog read next.
        privacy.findViewById<View>(R.id.btnDetailClose).performClick()
        dialog.findViewById<View>(R.id.tvLinkService).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDetailContent).text.contains("服务协议"))

        dialog.findViewById<View>(R.id.btnPrivacyAgree).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        // onPrivacyAccepted ran: the Wi-Fi card is bound from the shadows.
        TestSupport.waitFor("network card") { TestSupport.text(activity, R.id.tvNetSsid) == "HomeNet" }
    }
}
