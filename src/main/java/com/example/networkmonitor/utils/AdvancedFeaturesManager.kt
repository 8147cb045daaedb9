/*
 * Keeps one entitlement record (source, grant time and expiry, in seconds) plus the user's feature
 * switches in a private SharedPreferences file, and derives from them whether advanced features
 * are usable. init must run first: until sp is set, getters return false, null or 0 (isNewUi
 * returns true) and writes are ignored. tryActivate, applyServerGrant, revokeServerGrantIfAny and
 * legacy migration all write through grantEntitlement. Each is* switch getter requires
 * isAdvancedEnabled, which in turn requires isUnlocked, whereas get*Preference returns the raw
 * stored choice whatever the unlock state. Expiry is checked against TrustedTime.nowSeconds.
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 高级功能总管理器。
 *
 * 设计要点：
 * 1. 任何"已激活"状态都是一份"凭证"，含 (source, expiresAt)。
 * 2. 离线激活码 expiresAt = 1798732799（2026-12-31 23:59:59 东八区）。
 * 3. 凭证被刷 → 写入新 source 和 expiresAt。
 * 4. 生效判定：expiresAt <= 0 或 now <= expiresAt 即视为可用。now 取自 TrustedTime。
 */
object AdvancedFeaturesManager {

    private const val SP_NAME = "adv_features"

    // 2026-12-31 23:59:59 东八区 的 unix epoch（秒）。
    const val CODE_EXPIRES_AT: Long = 1798732799L

    const val OFFLINE_GRACE_DAYS = 7

    // 凭证来源枚举（与服务端约定字符串）
    const val SOURCE_CODE = "code"      // 离线激活码
    const val SOURCE_SUB = "sub"        // 在线订阅
    const val SOURCE_IAP = "iap"        // 应用内购买
    const val SOURCE_SERVER = "server"  // 服务端推送

    // 激活码明文的 sha-256 hex
    private const val ACTIVATION_CODE_DIGEST =
        "89f4b91cf96b40236d62db4509e891abc73826ee48795f99bf51020abb6ddb73"

    // SP keys
    private const val KEY_UNLOCKED = "adv_unlocked"                      // 兼容老版本读
    private const val KEY_ENT_SOURCE = "ent_source"                      // 当前凭证来源
    private const val KEY_ENT_GRANTED_AT = "ent_granted_at"              // 授予时刻（秒）
    private const val KEY_ENT_EXPIRES_AT = "ent_expires_at"              // 到期时刻（秒）
    private const val KEY_ENT_PREV_SOURCE = "ent_prev_source"            // server 推送生效前的旧 source（用于取消服务端推送后恢复）
    private const val KEY_ENT_PREV_EXPIRES = "ent_prev_expires"          // 同上旧到期
    private const val KEY_ADV_ENABLED = "adv_cpe_enabled"                // 高级设置总开关（用户主动）
    private const val KEY_ROUTER_STATUS_CARD_ENABLED = "adv_router_status_card_enabled"
    private const val KEY_CPE_AUTO_REFRESH = "adv_cpe_auto_refresh"
    private const val KEY_DEMO_MODE = "adv_demo_mode"
    private const val KEY_PING_CURVE = "adv_ping_curve_enabled"
    private const val KEY_STARRY_THEME = "adv_starry_theme_enabled"
    private const val KEY_NEW_UI = "new_ui"

    /**
     * Stays null until init, which is why every accessor below uses a null-safe read or an early
     * return.
     */
    private var sp: SharedPreferences? = null

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

        // 初始化 TrustedTime
        TrustedTime.init(context)

        // 老版本迁移：如果之前只有 KEY_UNLOCKED=true 但没写过凭证，自动写入长效期凭证
        migrateLegacyUnlockIfNeeded()
    }

    // ---------- 凭证操作 ----------

    private fun migrateLegacyUnlockIfNeeded() {
        val pref = sp ?: return
        // An existing source key means an entitlement was already written, so migration never
        // overwrites it. Revocation sets KEY_UNLOCKED to false, so a later init does not re-grant.
        if (pref.contains(KEY_ENT_SOURCE)) return
        if (pref.getBoolean(KEY_UNLOCKED, false)) {
            grantEntitlement(SOURCE_CODE, CODE_EXPIRES_AT)
            Log.i("NetMonAdv", "[migrate] 旧解锁标记 → code 凭证，到期=$CODE_EXPIRES_AT")
        }
    }

    /** 写入新凭证。直接覆盖（升级语义由调用方判断）。 */
    fun grantEntitlement(source: String, expiresAt: Long) {
        val pref = sp ?: return
        // Overwrites source, grant time and expiry, and sets the legacy KEY_UNLOCKED flag to true.
        // The prev-* backup keys are left untouched. The write is applied asynchronously.
        pref.edit()
            .putString(KEY_ENT_SOURCE, source)
            .putLong(KEY_ENT_GRANTED_AT, TrustedTime.nowSeconds())
            .putLong(KEY_ENT_EXPIRES_AT, expiresAt)
            .putBoolean(KEY_UNLOCKED, true)
            .apply()
    }

    fun getEntitlementSource(): String? = sp?.getString(KEY_ENT_SOURCE, null)
    fun getEntitlementExpiresAt(): Long = sp?.getLong(KEY_ENT_EXPIRES_AT, 0L) ?: 0L

    fun isEntitlementExpired(): Boolean {
        val exp = getEntitlementExpiresAt()
        // An expiry of 0 or below means no end date, so such an entitlement never expires.
        if (exp <= 0) return false
        val now = TrustedTime.nowSeconds()
        // Equality still counts as valid: with exp=100 and now=100 the result is false.
        return now > exp
    }

    /** 凭证当前是否有效。 */
    fun isUnlocked(): Boolean {
        val pref = sp ?: return false
        // Having no source means the entitlement was never granted or was revoked, whatever
        // KEY_UNLOCKED says.
        if (pref.getString(KEY_ENT_SOURCE, null) == null) return false
        return !isEntitlementExpired()
    }

    // 用户主动开关（高级设置总开关）
    fun isAdvancedEnabled(): Boolean = isUnlocked() && (sp?.getBoolean(KEY_ADV_ENABLED, false) ?: false)
    fun setAdvancedEnabled(value: Boolean) { sp?.edit()?.putBoolean(KEY_ADV_ENABLED, value)?.apply() }

    fun isRouterStatusCardEnabled(): Boolean = isAdvancedEnabled() && (sp?.getBoolean(KEY_ROUTER_STATUS_CARD_ENABLED, false) ?: false)
    fun setRouterStatusCardEnabled(value: Boolean) { sp?.edit()?.putBoolean(KEY_ROUTER_STATUS_CARD_ENABLED, value)?.apply() }
    fun getRouterStatusCardPreference(): Boolean = sp?.getBoolean(KEY_ROUTER_STATUS_CARD_ENABLED, false) ?: false

    /**
     * The switches are nested: auto refresh needs unlock, the master switch, the router card and
     * its own flag all true.
     */
    fun isCpeAutoRefresh(): Boolean = isRouterStatusCardEnabled() && (sp?.getBoolean(KEY_CPE_AUTO_REFRESH, false) ?: false)
    fun setCpeAutoRefresh(value: Boolean) { sp?.edit()?.putBoolean(KEY_CPE_AUTO_REFRESH, value)?.apply() }

    fun isDemoMode(): Boolean = isAdvancedEnabled() && (sp?.getBoolean(KEY_DEMO_MODE, false) ?: false)
    fun setDemoMode(value: Boolean) { sp?.edit()?.putBoolean(KEY_DEMO_MODE, value)?.apply() }

    fun isStarryThemeEnabled(): Boolean = isAdvancedEnabled() && (sp?.getBoolean(KEY_STARRY_THEME, false) ?: false)
    fun setStarryThemeEnabled(value: Boolean) { sp?.edit()?.putBoolean(KEY_STARRY_THEME, value)?.apply() }
    fun getStarryThemePreference(): Boolean = sp?.getBoolean(KEY_STARRY_THEME, false) ?: false

    fun isPingCurveEnabled(): Boolean = isAdvancedEnabled() && (sp?.getBoolean(KEY_PING_CURVE, false) ?: false)
    fun setPingCurveEnabled(value: Boolean) { sp?.edit()?.putBoolean(KEY_PING_CURVE, value)?.apply() }
    fun getPingCurvePreference(): Boolean = sp?.getBoolean(KEY_PING_CURVE, false) ?: false

    fun getDemoModePreference(): Boolean = sp?.getBoolean(KEY_DEMO_MODE, false) ?: false

    /**
     * These are aliases for the router status card switch and share its key.
     */
    fun isCpeCardEnabled(): Boolean = isRouterStatusCardEnabled()
    fun setCpeCardEnabled(value: Boolean) { setRouterStatusCardEnabled(value) }

    /**
     * Defaults to true when the key is missing or init has not run.
     */
    fun isNewUi(): Boolean = sp?.getBoolean(KEY_NEW_UI, true) ?: true
    fun setNewUi(value: Boolean) { sp?.edit()?.putBoolean(KEY_NEW_UI, value)?.apply() }

    /**
     * 应用服务端推送的 server 凭证。
     *
     * 升级语义：
     *   - 用户没凭证或已有 source=server：直接写入。
     *   - 用户已有 source=code：仅当 code 有到期时间，且 server 推送为长期（0）或更晚到期时才覆盖，
     *     并备份旧 code 凭证以便撤销时恢复。
     *
     * 返回值：false = 被拒绝；true = 已写入。
     */
    fun applyServerGrant(expiresAt: Long): Boolean {
        val pref = sp ?: return false
        val curSource = getEntitlementSource()
        val curExpires = getEntitlementExpiresAt()

        // With a current code entitlement expiring at CODE_EXPIRES_AT, a push of 0 or any later
        // expiry is written, while an earlier one is rejected. A code entitlement stored with
        // expiry 0 is never overridden, and other sources such as sub or iap are always rejected.
        val shouldWrite = when {
            // 没有现有源 → 直接写
            curSource == null -> true
            curSource == SOURCE_SERVER -> true
            // code 凭证仅在 server 到期更晚（或长期）时才覆盖
            curSource == SOURCE_CODE && curExpires != 0L && (expiresAt == 0L || expiresAt > curExpires) -> true
            else -> false
        }
        if (!shouldWrite) return false

        // 如果当前是 code 凭证，标记备份以便 server 取消时恢复
        if (curSource == SOURCE_CODE) {
            pref.edit()
                .putString(KEY_ENT_PREV_SOURCE, curSource)
                .putLong(KEY_ENT_PREV_EXPIRES, curExpires)
                .apply()
        }
        grantEntitlement(SOURCE_SERVER, expiresAt)
        Log.i("NetMonAdv", "[server-grant] 授予 server 凭证，到期=$expiresAt（原=$curSource）")
        return true
    }

    /**
     * 撤销当前由 server 管理的凭证。如果 server 凭证是升级 code 的覆盖源，则恢复 code；否则清空。
     */
    fun revokeServerGrantIfAny() {
        val pref = sp ?: return
        val curSource = getEntitlementSource()
        // This only acts when the server is the current source; a code, sub or iap entitlement is
        // left unchanged.
        if (curSource != SOURCE_SERVER) return
        val prevSource = pref.getString(KEY_ENT_PREV_SOURCE, null)
        if (prevSource != null) {
            val prevExpires = pref.getLong(KEY_ENT_PREV_EXPIRES, 0L)
            // Restoring goes through grantEntitlement, so the grant time is reset to now and the
            // original expiry is kept.
            grantEntitlement(prevSource, prevExpires)
        } else {
            // With no backup, the entitlement keys are removed and the legacy flag is cleared so
            // that isUnlocked and a later migration both see no entitlement.
            pref.edit()
                .remove(KEY_ENT_SOURCE).remove(KEY_ENT_GRANTED_AT).remove(KEY_ENT_EXPIRES_AT)
                .putBoolean(KEY_UNLOCKED, false)
                .apply()
        }
        // The backup is cleared in both branches, so a second revoke cannot restore it again.
        pref.edit().remove(KEY_ENT_PREV_SOURCE).remove(KEY_ENT_PREV_EXPIRES).apply()
        Log.i("NetMonAdv", "[server-grant] 已撤销 server 凭证（恢复=$prevSource）")
    }

    /**
     * 用户提交激活码以激活高级功能。
     * code 与内置码的 sha-256 一致即通过，写入 code + 长效期凭证，并打开总开关和 ping 曲线。
     */
    fun tryActivate(code: String): Boolean {
        val pref = sp ?: return false
        // Surrounding whitespace is trimmed before hashing, and the result is compared by exact
        // string equality with the stored digest.
        val digest = HashUtil.sha256Hex(code.trim())
        if (digest == ACTIVATION_CODE_DIGEST) {
            grantEntitlement(SOURCE_CODE, CODE_EXPIRES_AT)
            // Successful activation also switches on the master switch and ping curve, leaving the
            // other switches as they were.
            pref.edit().putBoolean(KEY_ADV_ENABLED, true).putBoolean(KEY_PING_CURVE, true).apply()
            return true
        }
        return false
    }
}
