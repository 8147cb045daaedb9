/*
 * Gives an epoch-seconds clock anchored to the last accepted server time, kept in
 * SharedPreferences with the elapsedRealtime reading and a boot marker taken at that same moment.
 * init must run first; until then onServerTime does nothing and nowSeconds returns plain wall
 * time. nowSeconds adds the monotonic time since calibration when the boot marker still matches,
 * otherwise falls back to the stored server time, and never returns less than the wall clock.
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log

/**
 * 可信时间：用「上次成功从服务器拿到的 epoch 秒」为基准，
 * 再以 SystemClock.elapsedRealtime() 的单调流逝补全，从而不被回拨系统时间欺骗。
 */
object TrustedTime {

    private const val SP_NAME = "trusted_time"
    private const val KEY_LAST_SERVER_SEC = "last_server_sec"
    private const val KEY_LAST_ELAPSED_MS = "last_elapsed_ms"
    private const val KEY_BOOT_ID = "boot_id"
    private const val TAG = "NetMonTime"

    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    /** 服务器返回 epoch 秒之后调用，用以（重新）校准 */
    fun onServerTime(serverEpochSec: Long) {
        if (!::sp.isInitialized || serverEpochSec <= 0L) return
        val last = getLastServerSec()
        // Only strictly smaller values are rejected; an equal value passes and refreshes the
        // elapsed and boot anchors.
        if (serverEpochSec < last) {
            // 服务器时间回退，忽略，避免被踢回过去
            Log.w(TAG, "[server] 忽略倒退的服务器时间 $serverEpochSec < 已知 $last")
            return
        }
        sp.edit()
            .putLong(KEY_LAST_SERVER_SEC, serverEpochSec)
            .putLong(KEY_LAST_ELAPSED_MS, SystemClock.elapsedRealtime())
            .putString(KEY_BOOT_ID, currentBootId())
            .apply()
        Log.i(TAG, "[server] 校准 serverTime=$serverEpochSec wall=${System.currentTimeMillis() / 1000}")
    }

    private fun getLastServerSec(): Long =
        if (::sp.isInitialized) sp.getLong(KEY_LAST_SERVER_SEC, 0L) else 0L

    /**
     * Wall milliseconds minus elapsed milliseconds approximates the wall time at boot; it changes
     * after a reboot or a wall-clock jump, and either case makes nowSeconds stop trusting the
     * stored elapsed value.
     */
    private fun currentBootId(): String = (System.currentTimeMillis() - SystemClock.elapsedRealtime()).toString()

    fun isCalibrated(): Boolean = getLastServerSec() > 0L

    /** 距离上次成功校准已过去的天数；未校准返回 Int.MAX_VALUE */
    fun daysSinceCalibration(): Int {
        val last = getLastServerSec()
        if (last <= 0L) return Int.MAX_VALUE
        val diff = nowSeconds() - last
        // Integer division floors the result, so 200000 seconds gives 2 days, and a negative
        // difference is reported as 0.
        return if (diff <= 0) 0 else (diff / 86400L).toInt()
    }

    /**
     * 当前可信 Unix epoch 秒：
     * - 未校准（首次/恢复出厂）→ 退回系统时间
     * - 已校准 → 以服务器时间为基准 + 自增到现在的单调时长，且不早于系统时间
     * - 跨重启 → 取系统时间与上次服务器时间中较晚者
     */
    fun nowSeconds(): Long {
        val wall = System.currentTimeMillis() / 1000L
        if (!::sp.isInitialized) return wall
        val last = getLastServerSec()
        if (last <= 0L) return wall

        var trusted: Long
        val sameBoot = sp.getString(KEY_BOOT_ID, null) == currentBootId()
        if (sameBoot) {
            val lastElapsed = sp.getLong(KEY_LAST_ELAPSED_MS, 0L)
            // Example: with last=1000, a stored elapsed value of 5000 ms and a current value of
            // 95500 ms, elapsedSec is 90 and trusted is 1090, so a wall clock reading of 1050
            // still yields 1090.
            val elapsedSec = (SystemClock.elapsedRealtime() - lastElapsed) / 1000L
            trusted = last + (if (elapsedSec >= 0) elapsedSec else 0L)
        } else {
            // 跨重启：单调时间已清零。用系统时间，但不允许倒退到可信基准之前。
            trusted = last
        }
        // 取系统时间与可信时间中较晚者
        val ceiling = maxOf(wall, trusted)
        return ceiling
    }
}
