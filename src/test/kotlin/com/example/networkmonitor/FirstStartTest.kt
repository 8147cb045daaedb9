package com.example.networkmonitor

import android.app.AlertDialog
import android.widget.TextView
import com.example.networkmonitor.ui.main.MainActivity
import com.jalnono.networkmonitor.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {

    @Test
    fun declineClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.btnPrivacyDecline).performClick()
        assertTrue(activity.isFinishing)
    }
}
