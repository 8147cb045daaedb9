/*
 * Fetches the remote config once per call on a daemon thread and applies it. The client UUID is
 * URL-encoded into the query. Only an HTTP success with code 0 and a data object goes further:
 * there a positive server_time calibrates TrustedTime, and config.adv_grant either applies a grant
 * with its expires_at or, when it is absent, revokes any server grant. The shared OkHttp client
 * sends the call through HttpBaseFallback, and AdvStatusReporter.report runs after every attempt,
 * successful or not.
 */
package com.example.networkmonitor.network

import android.content.Context
import android.util.Log
import com.example.networkmonitor.utils.AdvStatusReporter
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.PreferenceHelper
import com.example.networkmonitor.utils.TrustedTime
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 远程配置拉取：在后台线程调一次 GET /api/config。
 * 当前唯一关心字段：config.adv_grant（服务端下发的高级功能授权）。
 */
object DeviceConfigClient {
    private const val LOG_TAG = "NetMonConfig"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // 主链路不通时按固定顺序回退到备用基址
        .addInterceptor(HttpBaseFallback.HttpBaseFallbackInterceptor())
        .build()

    /**
     * Returns at once, and each call starts its own thread, so overlapping calls run overlapping
     * fetches.
     */
    fun fetchAndApply(context: Context) {
        val appCtx = context.applicationContext
        Thread({
            try {
                val uuid = PreferenceHelper(appCtx).getClientUuid()
                val url = "$API_BASE_URL/api/config?client_uuid=${URLEncoder.encode(uuid, "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        Log.w(LOG_TAG, "config 拉取失败 code=${response.code}")
                        // return@use exits only the use block, so the response is still closed and
                        // the finally report still runs.
                        return@use
                    }
                    val json = JSONObject(body)
                    // A missing code counts as -1, so the fetch stops here without changing the
                    // grant.
                    if (json.optInt("code", -1) != 0) return@use
                    val data = json.optJSONObject("data") ?: return@use
                    // 用 server_time 校准 TrustedTime
                    val serverTime = data.optLong("server_time", 0L)
                    if (serverTime > 0L) {
                        TrustedTime.onServerTime(serverTime)
                    }
                    val config = data.optJSONObject("config")
                    val advGrant = config?.optJSONObject("adv_grant")
                    if (advGrant != null) {
                        val applied = AdvancedFeaturesManager.applyServerGrant(advGrant.optLong("expires_at", 0))
                        Log.i(LOG_TAG, "config adv_grant applied=$applied")
                    } else {
                        // 无 adv_grant（含无 config）时撤销已有的服务端授权
                        AdvancedFeaturesManager.revokeServerGrantIfAny()
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON and network errors that remain after all fallbacks end up here,
                // and the grant state is left as it was.
                Log.w(LOG_TAG, "config 拉取异常: ${e.message}")
            } finally {
                // 无论成败都上报当前高级功能状态
                AdvStatusReporter.report(appCtx)
            }
        }, "NetMon-config").apply { isDaemon = true }.start()
    }
}
