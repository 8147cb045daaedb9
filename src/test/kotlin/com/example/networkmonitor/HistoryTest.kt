/*
 * Seeds HistoryStore with two speed and two ping records, then opens HistoryActivity and checks
 * the list, delete, detail and clear flows in one pass. Rows are read back as the TextView
 * children of historyContainer, so list order is display order, and both tabs list newest first by
 * timestamp. The ping detail dialog draws a curve only for a record that carries sample series.
 * Clearing acts only on the tab on screen.
 */
package com.example.networkmonitor

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.launch
import com.example.networkmonitor.ui.history.HistoryActivity
import com.example.networkmonitor.ui.view.PingCurveView
import com.example.networkmonitor.utils.HistoryStore
import com.jalnono.networkmonitor.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The history screen. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @After fun tearDown() = TestSupport.reset()

    /**
     * Every child of historyContainer is cast to TextView, so the helper expects each row to be a
     * single TextView.
     */
    private fun rows(a: HistoryActivity) = a.findViewById<LinearLayout>(R.id.historyContainer).let { c ->
        (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun listsBothHistoriesNewestFirstDeletesClearsAndShowsACurve() {
        HistoryStore.addSpeed(app, HistoryStore.SpeedRecord(1_000L, "100.0", "20.0", "8", "杭州互联网服务器", "WIFI", "HomeNet", "Desk"))
        HistoryStore.addSpeed(app, HistoryStore.SpeedRecord(2_000L, "300.0", "40.0", "9", "杭州互联网服务器", "WIFI", "HomeNet", "Desk"))
        // Timestamp 3_000 makes this the older ping record, and it is the only one given latency
        // series, which the detail dialog later draws.
        HistoryStore.addPing(app, HistoryStore.PingRecord(3_000L, "WiFi (HomeNet)", 5, "127.0.0.1", 5, 0, "1.0 ms",
            "127.0.0.1", 5, 1, "2.0 ms", listOf(1.0, 2.0, 1.5), listOf(2.0, -1.0, 2.5), "HomeNet", "Desk"))
        HistoryStore.addPing(app, HistoryStore.PingRecord(4_000L, "WiFi (HomeNet)", 5, "127.0.0.1", 5, 0, "1.0 ms",
            "127.0.0.1", 5, 0, "1.0 ms"))

        val a = launch(HistoryActivity::class.java).get()
        assertEquals(2, rows(a).size)
        assertTrue(rows(a)[0].contains("DL 300.0") && rows(a)[1].contains("DL 100.0"))

        // Row 0 is the 2_000 record with DL 300.0, so a long click removes it and leaves only the
        // 100.0 record in the store.
        a.findViewById<LinearLayout>(R.id.historyContainer).getChildAt(0).performLongClick()
        assertEquals(listOf("100.0"), HistoryStore.loadSpeed(app).map { it.dl })
        assertEquals(1, rows(a).size)

        a.findViewById<View>(R.id.tabPing).performClick()
        assertEquals(2, rows(a).size)
        // The older ping round carries the latency series and draws it.
        a.findViewById<LinearLayout>(R.id.historyContainer).getChildAt(1).performClick()
        val detail = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, detail.findViewById<PingCurveView>(R.id.detailCurve).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tvNoCurve).visibility)
        assertEquals("WiFi (HomeNet)", detail.findViewById<TextView>(R.id.tvDetailNet).text.toString())
        detail.dismiss()
        a.findViewById<LinearLayout>(R.id.historyContainer).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvNoCurve).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        a.findViewById<View>(R.id.btnClear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work queued by the confirm run before the store and the empty label are
        // checked.
        TestSupport.run(100)
        assertTrue(HistoryStore.loadPing(app).isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvHistoryEmpty).visibility)
        // The speed record left after the delete survives, because clearing on the ping tab
        // touches only ping history.
        assertEquals(1, HistoryStore.loadSpeed(app).size)
    }
}
