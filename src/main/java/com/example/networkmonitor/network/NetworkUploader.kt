/*
 * Builds JSON payloads of device, network-test and feature data and POSTs them to the server base
 * URL, trying the entries of a path list in turn. Startup, advanced-status, speed, router and
 * feature uploads go through postWithFallback, which enqueues asynchronous OkHttp calls and moves
 * to the next path from inside the callback. Ping snapshots instead run on one daemon thread with
 * blocking calls, so they are sent one at a time in submission order. Every payload carries
 * client_uuid, device_id, device_model, platform and app_version, and both senders read
 * app_version back out of the JSON string for logging.
 */
package com.example.networkmonitor.network

import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * OkHttp 上传：路径主备回退（404 时换下一路径）+ JSON（app_version、设备型号等）。
 * 各类请求携带 `client_uuid` 与设备型号字段。
 * Ping 上传：串行队列 + latency_samples1/2、outage 等字段。
 */
object NetworkUploader {

    const val LOG_TAG = "NetMonUpload"

    /**
     * One client is shared by the asynchronous and the serial senders, so every request from this
     * object passes through the interceptor added here.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpBaseFallback.HttpBaseFallbackInterceptor())
        .build()

    /**
     * Every URL is this base joined to a path from the lists below by plain string concatenation,
     * which is why each path starts with a slash.
     */
    private val SERVER_URL = API_BASE_URL

    /**
     * A single thread runs tasks strictly in submission order, so a later ping snapshot is never
     * sent before an earlier one; the daemon flag keeps this thread from holding the process open.
     */
    private val pingUploadExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "NetMon-ping-upload").apply { isDaemon = true } }

    /**
     * Each list is tried from index 0. The next entry is tried only after a 404 on a non-last
     * entry, or, for the asynchronous sender only, after a network failure on a non-last entry.
     */
    private val PATHS_STARTUP = listOf("/api/upload/startup", "/api/upload_startup")
    private val PATHS_PING = listOf("/api/upload/ping", "/api/upload_ping")
    private val PATHS_SPEED = listOf("/api/upload/speed", "/api/upload_speed")
    private val PATHS_ROUTER = listOf("/api/upload/router", "/api/upload_router")
    private val PATHS_FEATURE = listOf("/api/upload/feature", "/api/upload_feature")
    private val PATHS_ADVSTATUS = listOf("/api/upload/advstatus", "/api/upload_advstatus")

    /**
     * Because this is a getter, the manufacturer check runs on every access. Any manufacturer
     * string containing HUAWEI, in any letter case, reports HarmonyOS.
     */
    private val PLATFORM: String
        get() = if (Build.MANUFACTURER.contains("HUAWEI", ignoreCase = true)) "HarmonyOS" else "Android"

    /**
     * 启动时上传设备信息。
     */
    fun uploadStartup(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        ip: String,
        loc: String,
        bssid: String,
        env: String,
        detail: String,
        version: String
    ) {
        val json = JSONObject().apply {
            put("client_uuid", uuid)
            put("device_id", deviceName)
            put("device_model", phoneModel)
            put("platform", PLATFORM)
            put("device_ip", ip)
            put("location", loc)
            put("bssid", bssid)
            put("network_env", env)
            put("net_detail", detail)
            put("app_version", version)
            // os_version always carries the Android prefix, even when platform reports HarmonyOS.
            put("os_version", "Android ${Build.VERSION.RELEASE}")
        }
        Log.i(
            LOG_TAG,
            "uploadStartup 入队 app_version=$version uuid=${uuid.take(8)}…"
        )
        // Returns as soon as the first attempt is enqueued; the outcome is known only from the log
        // entries.
        postWithFallback(PATHS_STARTUP, "startup", json.toString())
    }

    /**
     * 把当前进阶功能授权状态上传到服务端。
     */
    fun uploadAdvStatus(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        version: String,
        unlocked: Boolean,
        source: String?,
        expiresAt: Long,
        enabled: Boolean,
        switches: Map<String, Boolean>
    ) {
        val json = JSONObject().apply {
            put("client_uuid", uuid)
            put("device_id", deviceName)
            put("device_model", phoneModel)
            put("platform", PLATFORM)
            put("app_version", version)
            put("os_version", "Android ${Build.VERSION.RELEASE}")
            // Booleans are sent as integers, for example unlocked = true becomes adv_unlocked 1.
            put("adv_unlocked", if (unlocked) 1 else 0)
            // A null source is replaced by an empty string, so adv_source is always present in the
            // payload.
            put("adv_source", source ?: "")
            put("adv_expires_at", expiresAt)
            put("adv_enabled", if (enabled) 1 else 0)
            val sw = JSONObject()
            // Each switch is copied as 1 or 0, for example mapOf("a" to true, "b" to false)
            // becomes {"a":1,"b":0}; an empty map sends {}.
            for ((k, v) in switches) sw.put(k, if (v) 1 else 0)
            put("adv_switches", sw)
        }
        Log.i(
            LOG_TAG,
            "uploadAdvStatus 入队 unlocked=$unlocked source=$source enabled=$enabled"
        )
        postWithFallback(PATHS_ADVSTATUS, "advstatus", json.toString())
    }

    /**
     * 当前「实时 ping 快照」直传后端。
     * 走单线程串行队列。
     * [roundId] 为轮次标识，作为 round_id 上传。
     */
    fun uploadPingRealtimeSnapshot(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        ip: String,
        loc: String,
        bssid: String,
        targetIp1: String,
        targetIp2: String,
        lossRate: String,
        latency: String,
        detail: String,
        env: String,
        version: String,
        roundId: String,
        snapshotFinal: Int,
        pingCount: Int,
        sentTotal: Int,
        lossTotal: Int,
        samples1: List<Double> = emptyList(),
        samples2: List<Double> = emptyList(),
        outageCount: Int = 0,
        outageEvents: List<Long> = emptyList(),
        durationSec: Long = 0
    ) {
        // The JSON is built on the caller's thread, and only the network work is queued on the
        // serial executor.
        postUploadPingSerialWithFallback(
            PATHS_PING,
            buildPingRealtimeJson(
                uuid, deviceName, phoneModel, ip, loc, bssid,
                targetIp1, targetIp2, lossRate, latency, detail, env,
                version, roundId, snapshotFinal, pingCount, sentTotal, lossTotal,
                samples1, samples2, outageCount, outageEvents, durationSec
            )
        )
    }

    /**
     * Maps the caller's values onto the wire field names and returns the serialized string; the
     * parameters arrive in the same order as uploadPingRealtimeSnapshot passes them.
     */
    private fun buildPingRealtimeJson(
        clientUuid: String,
        deviceId: String,
        deviceModel: String,
        ip: String,
        location: String,
        bssid: String,
        ip1: String,
        ip2: String,
        lossRate: String,
        avgLatency: String,
        netDetail: String,
        networkEnv: String,
        appVersion: String,
        roundId: String,
        snapshotFinal: Int,
        pingCount: Int,
        sentCount: Int,
        lossCount: Int,
        samples1: List<Double>,
        samples2: List<Double>,
        outageCount: Int,
        outageEvents: List<Long>,
        durationSec: Long
    ): String {
        return JSONObject().apply {
            put("client_uuid", clientUuid)
            put("device_id", deviceId)
            put("device_model", deviceModel)
            put("platform", PLATFORM)
            put("device_ip", ip)
            put("location", location)
            put("bssid", bssid)
            put("target_ip1", ip1)
            put("target_ip2", ip2)
            put("ping_count", pingCount)
            put("sent_count", sentCount)
            put("loss_count", lossCount)
            put("loss_rate", lossRate)
            put("avg_latency", avgLatency)
            put("net_detail", netDetail)
            put("network_env", networkEnv)
            put("app_version", appVersion)
            put("round_id", roundId)
            put("snapshot_final", snapshotFinal)
            // Sample lists become JSON arrays in list order, and the empty defaults become [].
            put("latency_samples1", JSONArray(samples1))
            put("latency_samples2", JSONArray(samples2))
            put("outage_count", outageCount)
            put("outage_events", JSONArray(outageEvents))
            put("duration_sec", durationSec)
        }.toString()
    }

    /**
     * Sends synchronously inside one executor task, so each snapshot finishes all of its path
     * attempts before the next queued snapshot starts.
     */
    private fun postUploadPingSerialWithFallback(paths: List<String>, jsonString: String) {
        pingUploadExecutor.execute {
            // The payload is parsed again only to label log lines. A parse failure or a missing
            // key yields "?" instead of throwing.
            val appV = runCatching { JSONObject(jsonString).optString("app_version", "?") }.getOrDefault("?")
            val rid = runCatching { JSONObject(jsonString).optString("round_id", "?") }.getOrDefault("?")
            // One body is built once and reused for every path attempt in the loop.
            val body = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())
            try {
                for (i in paths.indices) {
                    val path = paths[i]
                    val url = SERVER_URL + path
                    if (i == 0) {
                        Log.d(LOG_TAG, "ping 同步 url=$url app_version=$appV round_id=$rid")
                    } else {
                        Log.w(LOG_TAG, "ping 404 回退: $url app_version=$appV round_id=$rid")
                    }
                    val req = Request.Builder().url(url).post(body).build()
                    // execute() blocks the executor thread until the response arrives, and use
                    // closes the response on every exit from the block.
                    client.newCall(req).execute().use { resp ->
                        val text = resp.body?.string()?.take(500).orEmpty()
                        // 非最后一条路径返回 404 时换下一路径
                        if (resp.code == 404 && i < paths.lastIndex) {
                            // return@use leaves only the use block, so the for loop continues with
                            // the next path. With two paths, a 404 at i = 0 retries at i = 1,
                            // while a 404 at i = 1 falls through and is logged as a failure.
                            return@use
                        }
                        if (resp.isSuccessful) {
                            val tail = text.ifEmpty { "<empty>" }
                            Log.i(
                                LOG_TAG,
                                "ping 成功 code=${resp.code} path=$path app_version=$appV round_id=$rid body=$tail"
                            )
                        } else {
                            Log.e(
                                LOG_TAG,
                                "ping 失败 code=${resp.code} path=$path app_version=$appV round_id=$rid body=$text"
                            )
                        }
                        // Any response that is not skipped ends the whole task, so no further path
                        // is tried after a success or a non-404 error.
                        return@execute
                    }
                }
            } catch (e: IOException) {
                // A network exception stops the remaining paths. Unlike postWithFallbackIndex,
                // this sender does not move to the next path on failure.
                Log.e(LOG_TAG, "ping 网络异常 app_version=$appV round_id=$rid", e)
            } catch (e: Exception) {
                // Any other exception, such as one raised while building the request, ends the
                // task with a log entry instead of escaping into the executor.
                Log.e(LOG_TAG, "ping 其它异常 app_version=$appV round_id=$rid", e)
            }
        }
    }

    /**
     * Speed values arrive as strings and are sent unchanged, not converted to numbers.
     */
    fun uploadSpeed(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        ip: String,
        loc: String,
        bssid: String,
        netType: String,
        serverName: String,
        dl: String,
        ul: String,
        ping: String,
        detail: String,
        version: String
    ) {
        val json = JSONObject().apply {
            put("client_uuid", uuid)
            put("device_id", deviceName)
            put("device_model", phoneModel)
            put("platform", PLATFORM)
            put("device_ip", ip)
            put("location", loc)
            put("bssid", bssid)
            put("network_type", netType)
            put("server_name", serverName)
            put("download_mbps", dl)
            put("upload_mbps", ul)
            put("ping_latency", ping)
            put("net_detail", detail)
            put("app_version", version)
        }
        Log.i(LOG_TAG, "uploadSpeed 入队 app_version=$version")
        postWithFallback(PATHS_SPEED, "speed", json.toString())
    }

    fun uploadRouter(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        ip: String,
        loc: String,
        bssid: String,
        gateway: String,
        status: String,
        version: String
    ) {
        // Router payloads carry gateway_ip and load_status in addition to the common device
        // fields.
        val json = JSONObject().apply {
            put("client_uuid", uuid)
            put("device_id", deviceName)
            put("device_model", phoneModel)
            put("platform", PLATFORM)
            put("device_ip", ip)
            put("location", loc)
            put("bssid", bssid)
            put("gateway_ip", gateway)
            put("load_status", status)
            put("app_version", version)
        }
        Log.i(LOG_TAG, "uploadRouter 入队 app_version=$version gateway=$gateway")
        postWithFallback(PATHS_ROUTER, "router", json.toString())
    }

    /**
     * 上传功能事件。
     * feature：功能名
     * action：动作
     * detail：可选的补充字段
     */
    fun uploadFeature(
        uuid: String,
        deviceName: String,
        phoneModel: String,
        version: String,
        feature: String,
        action: String = "",
        detail: String = ""
    ) {
        // action and detail default to empty strings, so both keys are always present even when
        // the caller omits them.
        val json = JSONObject().apply {
            put("client_uuid", uuid)
            put("device_id", deviceName)
            put("device_model", phoneModel)
            put("platform", PLATFORM)
            put("app_version", version)
            put("feature", feature)
            put("action", action)
            put("detail", detail)
        }
        Log.i(
            LOG_TAG,
            "uploadFeature 入队 feature=$feature action=$action uuid=${uuid.take(8)}…"
        )
        postWithFallback(PATHS_FEATURE, "feature", json.toString())
    }

    /**
     * Every asynchronous upload starts at the first path.
     */
    private fun postWithFallback(paths: List<String>, label: String, jsonString: String) {
        postWithFallbackIndex(paths, label, jsonString, 0)
    }

    /**
     * Each call makes one attempt at paths[index]. Later attempts are started from the OkHttp
     * callback with index + 1, so the caller never waits for any of them.
     */
    private fun postWithFallbackIndex(paths: List<String>, label: String, jsonString: String, index: Int) {
        // Guards against an empty path list. Recursion only happens while index is below
        // lastIndex, so a non-empty list never reaches this branch.
        if (index >= paths.size) {
            Log.e(LOG_TAG, "POST 全部路径失败 (404 回退用尽) label=$label")
            return
        }
        val path = paths[index]
        val url = SERVER_URL + path
        val appV = runCatching { JSONObject(jsonString).optString("app_version", "?") }.getOrDefault("?")
        val body = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())
        if (index > 0) {
            Log.w(LOG_TAG, "POST 回退到 path=$path label=$label app_version=$appV")
        }
        Log.d(LOG_TAG, "POST 异步 url=$url label=$label app_version=$appV attempt=${index + 1}")
        val request = Request.Builder().url(url).post(body).build()
        // enqueue returns at once, and both callbacks run on OkHttp's dispatcher threads rather
        // than on the caller's thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(LOG_TAG, "POST 网络异常 label=$label app_version=$appV", e)
                // A network failure on a non-last path moves to the next one. On the last path,
                // the failure is only logged.
                if (index < paths.lastIndex) {
                    postWithFallbackIndex(paths, label, jsonString, index + 1)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val text = r.body?.string()?.take(500).orEmpty()
                    val code = r.code
                    // Only a 404 triggers fallback. For example, PATHS_SPEED with a 404 at index 0
                    // retries "/api/upload_speed" at index 1, while a 500 at index 0 is logged as
                    // a failure with no retry.
                    if (code == 404 && index < paths.lastIndex) {
                        Log.w(LOG_TAG, "POST 404 跳过下一路径 label=$label code=$code path=$path")
                        postWithFallbackIndex(paths, label, jsonString, index + 1)
                        return
                    }
                    // A 404 on the last path skips the branch above and lands in the failure log
                    // here.
                    if (r.isSuccessful) {
                        Log.i(LOG_TAG, "POST 成功 label=$label code=$code path=$path app_version=$appV body=${text.ifEmpty { "<empty>" }}")
                    } else {
                        Log.e(
                            LOG_TAG,
                            "POST 失败 label=$label code=$code path=$path app_version=$appV body=$text"
                        )
                    }
                }
            }
        })
    }
}
