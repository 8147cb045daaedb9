/*
 * Keeps speed-test and ping history as two JSON-array strings, newest first, under separate keys
 * in one private SharedPreferences file. Each add reads the stored array, turns the record into a
 * JSONObject and writes back a new array with that object first, trimmed to CAP entries. Loads
 * rebuild data classes with opt* defaults. Deletes rewrite the array without the given positions.
 * Every write replaces the whole string and is saved with apply().
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent speed-test & ping history (newest first), capped at CAP entries.
 * Ping records may also carry per-network sample series (s1/s2).
 */
object HistoryStore {
    private const val SP_NAME = "history_store"
    private const val KEY_SPEED = "history_speed_v1"
    private const val KEY_PING = "history_ping_v1"
    /**
     * prepend keeps the new entry plus at most CAP - 1 old ones, so after any add the stored array
     * holds at most 200 objects.
     */
    private const val CAP = 200

    data class SpeedRecord(
        val ts: Long,
        val dl: String,
        val ul: String,
        val ping: String,
        val server: String,
        val net: String,
        val ssid: String = "",
        val device: String = ""
    )

    data class PingRecord(
        val ts: Long,
        val net: String,
        val count: Int,
        val t1: String, val sent1: Int, val lost1: Int, val avg1: String,
        val t2: String, val sent2: Int, val lost2: Int, val avg2: String,
        val s1: List<Double>? = null,
        val s2: List<Double>? = null,
        val ssid: String = "",
        val device: String = ""
    )

    /**
     * The pattern has no year and uses a 24-hour clock, e.g. "03-07 14:05". It is built once, with
     * the device locale at first use.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    /**
     * Going through applicationContext means any Context passed in opens the same file.
     */
    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    // ---- Speed ----
    fun addSpeed(context: Context, r: SpeedRecord) {
        val arr = rawArray(context, KEY_SPEED)
        val o = JSONObject()
        o.put("ts", r.ts)
        o.put("dl", r.dl)
        o.put("ul", r.ul)
        o.put("ping", r.ping)
        o.put("server", r.server)
        o.put("net", r.net)
        o.put("ssid", r.ssid)
        o.put("device", r.device)
        /**
         * The new object goes in front, so index 0 of loadSpeed is always the latest record.
         */
        prepend(context, KEY_SPEED, arr, o)
    }

    fun loadSpeed(context: Context): List<SpeedRecord> {
        val arr = rawArray(context, KEY_SPEED)
        val res = ArrayList<SpeedRecord>(arr.length())
        for (i in 0 until arr.length()) {
            // Elements that are not JSON objects are skipped. Missing fields come back as 0 or ""
            // through opt*, so older entries without ssid or device still load.
            val o = arr.optJSONObject(i) ?: continue
            res += SpeedRecord(
                o.optLong("ts"),
                o.optString("dl"),
                o.optString("ul"),
                o.optString("ping"),
                o.optString("server"),
                o.optString("net"),
                o.optString("ssid"),
                o.optString("device")
            )
        }
        return res
    }

    fun clearSpeed(context: Context) {
        sp(context).edit().remove(KEY_SPEED).apply()
    }

    /**
     * Indices are positions in the stored array, counted from 0 with the newest first.
     */
    fun deleteSpeedAt(context: Context, indices: Set<Int>) = deleteAt(context, KEY_SPEED, indices)

    // ---- Ping ----
    fun addPing(context: Context, r: PingRecord) {
        // 不存无效记录：两网络都没发过包 -> 跳过
        if (r.sent1 == 0 && r.sent2 == 0) return
        val arr = rawArray(context, KEY_PING)
        val o = JSONObject()
        o.put("ts", r.ts)
        o.put("net", r.net)
        o.put("count", r.count)
        o.put("t1", r.t1)
        o.put("sent1", r.sent1)
        o.put("lost1", r.lost1)
        o.put("avg1", r.avg1)
        o.put("t2", r.t2)
        o.put("sent2", r.sent2)
        o.put("lost2", r.lost2)
        o.put("avg2", r.avg2)
        // s1 and s2 are written only when non-null, so on load optDoubleList returns null for them
        // again.
        r.s1?.let { o.put("s1", JSONArray(it)) }
        r.s2?.let { o.put("s2", JSONArray(it)) }
        o.put("ssid", r.ssid)
        o.put("device", r.device)
        prepend(context, KEY_PING, arr, o)
    }

    private fun optDoubleList(o: JSONObject, key: String): List<Double>? {
        val a = o.optJSONArray(key) ?: return null
        // Elements that are not numbers become -1.0 instead of failing the whole record.
        return (0 until a.length()).map { a.optDouble(it, -1.0) }
    }

    fun loadPing(context: Context): List<PingRecord> {
        val arr = rawArray(context, KEY_PING)
        val res = ArrayList<PingRecord>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            res += PingRecord(
                o.optLong("ts"),
                o.optString("net"),
                o.optInt("count"),
                o.optString("t1"), o.optInt("sent1"), o.optInt("lost1"), o.optString("avg1"),
                o.optString("t2"), o.optInt("sent2"), o.optInt("lost2"), o.optString("avg2"),
                optDoubleList(o, "s1"),
                optDoubleList(o, "s2"),
                o.optString("ssid"),
                o.optString("device")
            )
        }
        return res
    }

    fun clearPing(context: Context) {
        sp(context).edit().remove(KEY_PING).apply()
    }

    fun deletePingAt(context: Context, indices: Set<Int>) = deleteAt(context, KEY_PING, indices)

    // ---- Shared ----
    private fun deleteAt(context: Context, key: String, indices: Set<Int>) {
        // An empty set returns without reading or rewriting storage.
        if (indices.isEmpty()) return
        val arr = rawArray(context, key)
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            // Elements that are not objects are dropped as well, so a delete also compacts the
            // array.
            if (i !in indices) kept.put(arr.optJSONObject(i) ?: continue)
        }
        sp(context).edit().putString(key, kept.toString()).apply()
    }

    private fun rawArray(context: Context, key: String): JSONArray {
        // A missing key, a blank value or text that won't parse all yield an empty array. Corrupt
        // history therefore reads as empty and is overwritten on the next add.
        val s = sp(context).getString(key, "") ?: ""
        return try {
            if (s.isBlank()) JSONArray() else JSONArray(s)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun prepend(
        context: Context,
        key: String,
        old: JSONArray,
        obj: JSONObject
    ) {
        val arr = JSONArray()
        arr.put(obj)
        // With 200 stored entries, max is 199 and the result holds 200. With 5 stored, max is 5
        // and the result holds 6.
        val max = minOf(old.length(), CAP - 1)
        // Null (non-object) old elements are skipped, so the result can be shorter than max + 1.
        for (i in 0 until max) old.optJSONObject(i)?.let { arr.put(it) }
        sp(context).edit().putString(key, arr.toString()).apply()
    }

    fun formatTime(ts: Long): String = timeFmt.format(Date(ts))
}
