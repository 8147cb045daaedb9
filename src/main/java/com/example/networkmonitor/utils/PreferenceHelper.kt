/*
 * Wraps Android SharedPreferences for the monitor's settings. Properties read and write single
 * keys in the "net_mon" file and return a default when a key is absent. Lookups keyed by BSSID,
 * SSID or network id use their own preference files, which are reopened on each call. Every write
 * goes through apply, so it is visible in memory at once and saved to disk later. getClientUuid
 * prefers the system ANDROID_ID and otherwise keeps one generated id stable by storing it.
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.util.Locale
import java.util.UUID

/** 本地生成的回退客户端 UUID 的存储 key。 */
private const val KEY_FALLBACK_UUID = "client_uuid_fallback"

class PreferenceHelper(private val context: Context) {
    private val sp = context.getSharedPreferences("net_mon", Context.MODE_PRIVATE)
    /**
     * This separate file is written only by saveLastNetEnv, and nothing in this class reads it
     * back.
     */
    private val netPrefs: SharedPreferences = context.getSharedPreferences("NetMonPrefs", Context.MODE_PRIVATE)
    var deviceName: String
        get() = sp.getString("deviceName", "") ?: ""
        set(value) = sp.edit().putString("deviceName", value).apply()

    var ip1: String
        get() = sp.getString("ip1", "192.168.1.1") ?: "192.168.1.1"
        set(value) = sp.edit().putString("ip1", value).apply()

    /**
     * Unlike ip1 there is no default, and storing null through putString removes the key, so a
     * later read returns null again.
     */
    var ip2: String?
        get() = sp.getString("ip2", null)
        set(value) = sp.edit().putString("ip2", value).apply()

    /**
     * The count is kept as text, so callers must parse it, and its default is the string "5".
     */
    var count: String
        get() = sp.getString("count", "5") ?: "5"
        set(value) = sp.edit().putString("count", value).apply()

    var isEnglish: Boolean
        get() = sp.getBoolean("isEng", false)
        set(value) = sp.edit().putBoolean("isEng", value).apply()


    var showDetails: Boolean
        get() = sp.getBoolean("showDetails", false)
        set(value) = sp.edit().putBoolean("showDetails", value).apply()

    var speedSpaceTheme: Boolean
        get() = sp.getBoolean("speed_space_theme", false)
        set(value) = sp.edit().putBoolean("speed_space_theme", value).apply()

    /** 是否启用上游网关探测。 */
    var upstreamGatewayEnabled: Boolean
        get() = sp.getBoolean("upstream_gateway_enabled", false)
        set(value) = sp.edit().putBoolean("upstream_gateway_enabled", value).apply()

    /** 上游网关 IP，未设置时为空字符串。 */
    var upstreamGatewayIp: String
        get() = sp.getString("upstream_gateway_ip", "") ?: ""
        set(value) = sp.edit().putString("upstream_gateway_ip", value).apply()

    /** 上次刷新上游网关时使用的 key。 */
    var upstreamGatewayLastRefreshKey: String
        get() = sp.getString("upstream_gateway_last_refresh_key", "") ?: ""
        set(value) = sp.edit().putString("upstream_gateway_last_refresh_key", value).apply()

    /** 上次上游网关查找是否失败。 */
    var upstreamGatewayLastLookupFailed: Boolean
        get() = sp.getBoolean("upstream_gateway_last_lookup_failed", false)
        set(value) = sp.edit().putBoolean("upstream_gateway_last_lookup_failed", value).apply()

    var customCellularName: String
        get() = sp.getString("custom_cellular_name", "") ?: ""
        set(value) = sp.edit().putString("custom_cellular_name", value).apply()

    /**
     * Names per BSSID live in their own file, keyed by the BSSID string itself, and an unknown
     * BSSID yields an empty string.
     */
    fun getBssidName(bssid: String): String {
        return context.getSharedPreferences("bssid_names", Context.MODE_PRIVATE)
            .getString(bssid, "") ?: ""
    }

    fun saveBssidName(bssid: String, name: String) {
        context.getSharedPreferences("bssid_names", Context.MODE_PRIVATE)
            .edit().putString(bssid, name).apply()
    }

    /**
     * Blank SSIDs are neither read nor saved, so a missing SSID never maps to a stored name.
     */
    fun getWifiNameBySsid(ssid: String): String {
        if (ssid.isBlank()) return ""
        return context.getSharedPreferences("wifi_ssid_names", Context.MODE_PRIVATE)
            .getString(ssid, "") ?: ""
    }

    fun saveWifiNameBySsid(ssid: String, name: String) {
        if (ssid.isBlank()) return
        context.getSharedPreferences("wifi_ssid_names", Context.MODE_PRIVATE)
            .edit().putString(ssid, name).apply()
    }

    /**
     * Returns null for a blank id as well as for an id that was never saved.
     */
    fun getIp2ForNetwork(networkId: String): String? {
        if (networkId.isBlank()) return null
        return context.getSharedPreferences("ip2_by_network", Context.MODE_PRIVATE)
            .getString(networkId, null)
    }

    fun saveIp2ForNetwork(networkId: String, ip2: String) {
        // Blank ids or addresses are dropped silently, so any value saved earlier for that network
        // stays in place.
        if (networkId.isBlank() || ip2.isBlank()) return
        context.getSharedPreferences("ip2_by_network", Context.MODE_PRIVATE)
            .edit().putString(networkId, ip2).apply()
    }

    fun getIp1ForNetwork(networkId: String): String? {
        if (networkId.isBlank()) return null
        return context.getSharedPreferences("ip1_by_network", Context.MODE_PRIVATE)
            .getString(networkId, null)
    }

    fun saveIp1ForNetwork(networkId: String, ip1: String) {
        if (networkId.isBlank() || ip1.isBlank()) return
        context.getSharedPreferences("ip1_by_network", Context.MODE_PRIVATE)
            .edit().putString(networkId, ip1).apply()
    }

    /**
     * 客户端 UUID：须 16 个小写 0–9 a–f，且不能全为 0。
     * 优先 [Settings.Secure.ANDROID_ID]；不合规时使用已保存的回退值，否则生成本地随机 UUID 前 16 位并保存。
     */
    fun getClientUuid(): String {
        // runCatching turns any exception from the settings provider into null, so the fallback
        // path runs instead. The value is trimmed and lowercased before it is checked.
        val fromAndroid = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.lowercase()
        if (fromAndroid != null && isValidUuid16(fromAndroid)) {
            return fromAndroid
        }
        // A fallback saved by an earlier call is reused, so the id stays the same across calls and
        // app launches.
        val saved = sp.getString(KEY_FALLBACK_UUID, null)
        if (saved != null && isValidUuid16(saved)) return saved
        // A random UUID without dashes is 32 hex digits, and taking the first 16 and lowercasing
        // them gives the required format.
        val generated = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(16)
            .lowercase()
        sp.edit().putString(KEY_FALLBACK_UUID, generated).apply()
        Log.w(
            "NetMonUuid",
            "ANDROID_ID 不合规（$fromAndroid），改用本地随机 UUID=$generated",
        )
        return generated
    }

    private fun isValidUuid16(v: String?): Boolean {
        if (v == null || v.length != 16) return false
        // Rejects any character outside 0-9 and a-f, so uppercase input fails, which is why
        // ANDROID_ID is lowercased first.
        if (v.any { ch -> !(ch in '0'..'9' || ch in 'a'..'f') }) return false
        return v.any { it != '0' }
    }

    // ===== 隐私政策同意状态 =====
    var privacyAccepted: Boolean
        get() = sp.getBoolean("privacy_accepted", false)
        set(value) = sp.edit().putBoolean("privacy_accepted", value).apply()

    /**
     * The three values are put into one editor and applied together.
     */
    fun saveLastNetEnv(deviceName: String, netEnv: String, netType: String) {
        val editor = netPrefs.edit()
        editor.putString("last_device_name", deviceName)
        editor.putString("last_net_env", netEnv)
        editor.putString("last_net_type", netType)
        editor.apply()
    }
}
