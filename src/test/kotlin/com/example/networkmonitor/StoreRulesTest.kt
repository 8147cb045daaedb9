/*
 * Checks PingSampleBuffer's bucket merging and live cap. It checks HistoryStore's size limit,
 * newest-first order, skipping of rounds with nothing sent, deletion by index and recovery from
 * unparsable text. It also checks how PreferenceHelper derives the client UUID from ANDROID_ID.
 */
package com.example.networkmonitor

import android.content.Context
import android.provider.Settings
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.utils.HistoryStore
import com.example.networkmonitor.utils.PingSampleBuffer
import com.example.networkmonitor.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the stores: sample buckets, the history and the client UUID. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {

    @Test
    fun sampleBufferMergesBucketsAndCapsTheLiveSeries() {
        val b = PingSampleBuffer()
        // Alternating replies and losses fill 300 buckets of one sample each, which finish returns
        // unmerged.
        repeat(300) { b.add(if (it % 2 == 0) 10.0 else null) }
        assertEquals(300, b.finish().size)
        b.add(30.0)
        val merged = b.finish()
        // 301 buckets of one merge into 151: pairs of (10, lost) average to 10, and the odd 301st stays.
        assertEquals(151, merged.size)
        assertEquals(10.0, merged[0], 0.0)
        assertEquals(30.0, merged.last(), 0.0)
        // After 300 losses, the newest buckets come back as -1.0, and the live series stops at
        // REALTIME_CAP.
        repeat(300) { b.add(null) }
        assertTrue(b.finish().takeLast(10).all { it == -1.0 })
        assertEquals(PingSampleBuffer.REALTIME_CAP, b.realtimeSnapshot().size)
    }

    private fun ping(ts: Long, sent: Int) =
        HistoryStore.PingRecord(ts, "WiFi", 5, "a", sent, 0, "1.0 ms", "b", sent, 0, "1.0 ms")

    @Test
    fun historyCapsSkipsEmptyRoundsDeletesByIndexAndSurvivesCorruptText() {
        // Timestamps 0 to 200 go in. The store keeps 200, newest first, so timestamp 0 is the one
        // dropped.
        repeat(201) { HistoryStore.addSpeed(app, HistoryStore.SpeedRecord(it.toLong(), "$it", "1", "1", "s", "WIFI")) }
        val speeds = HistoryStore.loadSpeed(app)
        assertEquals(200, speeds.size)
        assertEquals(200L, speeds.first().ts)
        assertEquals(1L, speeds.last().ts)

        // A record built with sent 0 is not stored.
        HistoryStore.addPing(app, ping(1, 0))
        assertTrue(HistoryStore.loadPing(app).isEmpty())
        listOf(1L, 2L, 3L).forEach { HistoryStore.addPing(app, ping(it, 3)) }
        // Indexes count in newest-first order, [3, 2, 1]. Removing 0 and 2 leaves timestamp 2, and
        // index 9, past the end, is ignored.
        HistoryStore.deletePingAt(app, setOf(0, 2, 9))
        assertEquals(listOf(2L), HistoryStore.loadPing(app).map { it.ts })

        // Unparsable text under the ping key reads as an empty history, and the next add writes a
        // fresh list over it.
        app.getSharedPreferences("history_store", Context.MODE_PRIVATE).edit().putString("history_ping_v1", "{not json").commit()
        assertTrue(HistoryStore.loadPing(app).isEmpty())
        HistoryStore.addPing(app, ping(7, 3))
        assertEquals(listOf(7L), HistoryStore.loadPing(app).map { it.ts })
    }

    @Test
    fun clientUuidUsesAValidAndroidIdOrAStableFallback() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789ABCDEF")
        // A usable ANDROID_ID becomes the UUID in lowercase.
        assertEquals("0123456789abcdef", PreferenceHelper(app).getClientUuid())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0000000000000000")
        // With this ANDROID_ID the UUID must differ from it. The fallback is 16 lowercase hex
        // digits, and a new PreferenceHelper returns the same one.
        val fallback = PreferenceHelper(app).getClientUuid()
        assertTrue(fallback.matches(Regex("[0-9a-f]{16}")))
        assertNotEquals("0000000000000000", fallback)
        assertEquals(fallback, PreferenceHelper(app).getClientUuid())
    }
}
