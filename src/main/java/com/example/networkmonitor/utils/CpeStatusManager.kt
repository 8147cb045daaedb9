/*
 * Reads a router's status as JSON from the gateway over HTTP and turns it into CpeData with units
 * and a formatted uptime already applied; in demo mode it returns fixed DemoManager values and
 * sends no request. Fetching and caching are separate steps: a caller runs fetchCpeData on a
 * background thread, then stores the result with cacheLatestData, keyed by gateway IP together
 * with a fetch time, and resetSession drops that entry. init should run first so formatUptime can
 * pick its day suffix through t; without it the suffix is 天.
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private const val TAG = "NetMonCpe"

/**
 * 路由器（CPE）状态：从网关 http://<gateway>/api/status 读取 JSON，按网关缓存最近一次结果。
 * 演示模式下直接返回 DemoManager 的 CPE_* 数据，不访问网络。
 */
object CpeStatusManager {

    private const val STATUS_PATH = "/api/status"

    private var appContext: Context? = null

    /**
     * Three-second connect and read timeouts bound how long a fetch blocks on a gateway that does
     * not answer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // 网关 → (数据, 拉取时刻 ms)
    private val cache = ConcurrentHashMap<String, Pair<CpeData, Long>>()

    fun init(context: Context) {
        // Keeping the application context rather than an Activity means this long-lived object
        // does not hold on to a screen.
        appContext = context.applicationContext
    }

    /** 阻塞调用，须在后台线程执行。 */
    fun fetchCpeData(gatewayIp: String): Result<CpeData> {
        if (AdvancedFeaturesManager.isDemoMode()) {
            return Result.success(
                CpeData(
                    DemoManager.CPE_MODEL, DemoManager.CPE_FIRMWARE, DemoManager.CPE_NET_TYPE,
                    DemoManager.CPE_WAN_IP, DemoManager.CPE_PCI, DemoManager.CPE_BAND,
                    DemoManager.CPE_RSRP, DemoManager.CPE_SINR, DemoManager.CPE_UPTIME
                )
            )
        }
        // Any failure, whether a network error, a non-2xx status from check, or a body that is not
        // a JSON object, becomes a failed Result and is logged as a warning; nothing is thrown to
        // the caller.
        return runCatching {
            val req = Request.Builder().url("http://$gatewayIp$STATUS_PATH").get().build()
            client.newCall(req).execute().use { resp ->
                check(resp.isSuccessful) { "HTTP ${resp.code}" }
                // A missing body becomes an empty string, which JSONObject rejects, so that case
                // also ends as a failure.
                val o = JSONObject(resp.body?.string().orEmpty())
                CpeData(
                    model = o.optString("model", "--"),
                    firmware = o.optString("firmware", "--"),
                    netType = o.optString("net_type", "--"),
                    wanIp = o.optString("wan_ip", "--"),
                    pci = o.optString("pci", "--"),
                    band = o.optString("band", "--"),
                    rsrp = o.optString("rsrp", "--").let { if (it == "--") it else "$it dBm" },
                    sinr = o.optString("sinr", "--").let { if (it == "--") it else "$it dB" },
                    uptime = formatUptime(o.optLong("uptime", -1L))
                )
            }
        }.onFailure { Log.w(TAG, "fetchCpeData gateway=$gatewayIp failed: ${it.message}") }
    }

    fun cacheLatestData(gatewayIp: String, data: CpeData, fetchedAtMs: Long) {
        // Replaces any earlier entry for the same gateway, and the timestamp is the one the caller
        // passes, not the current time.
        cache[gatewayIp] = data to fetchedAtMs
    }

    /**
     * Returns null when the gateway has no entry, for example after resetSession.
     */
    fun getCachedData(gatewayIp: String): Pair<CpeData, Long>? = cache[gatewayIp]

    fun resetSession(gatewayIp: String) {
        cache.remove(gatewayIp)
    }

    // 运行时间：秒 → "3天 14:22:07"（英文 "3d 14:22:07"）
    private fun formatUptime(seconds: Long): String {
        // A missing uptime arrives as -1 from optLong and is shown as "--".
        if (seconds < 0) return "--"
        val day = appContext?.t("天", "d") ?: "天"
        // Example: 310927 seconds is 3 days (259200) with 51727 left, which is 14 hours, 22
        // minutes and 7 seconds, giving "3天 14:22:07"; the day count is not padded.
        return "${seconds / 86400}$day %02d:%02d:%02d".format(seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60)
    }
}
