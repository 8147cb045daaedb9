/*
 * Gathers the device identity, app version and the current advanced-feature entitlement and switch
 * states, and sends them in one call to NetworkUploader.uploadAdvStatus. Every value is read at
 * call time from PreferenceHelper, DeviceUtil and AdvancedFeaturesManager, so the report reflects
 * whatever AdvancedFeaturesManager holds at that moment. If AdvancedFeaturesManager.init has not
 * run, its getters yield false, null or 0, and the report carries those values.
 */
package com.example.networkmonitor.utils

import android.content.Context
import com.example.networkmonitor.network.NetworkUploader

/**
 * 把本地高级功能状态上报到服务器。
 */
object AdvStatusReporter {

    fun report(context: Context) {
        // Any Exception from gathering or uploading is swallowed, so a failed report never reaches
        // the caller.
        try {
            val appCtx = context.applicationContext
            val pref = PreferenceHelper(appCtx)
            // The version falls back to "-" when the package lookup throws and also when it
            // returns a null versionName.
            val versionName = try {
                appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName
            } catch (_: Throwable) { "-" } ?: "-"
            NetworkUploader.uploadAdvStatus(
                uuid = pref.getClientUuid(),
                deviceName = pref.deviceName,
                phoneModel = DeviceUtil.getAboutPhoneName(appCtx),
                version = versionName,
                unlocked = AdvancedFeaturesManager.isUnlocked(),
                source = AdvancedFeaturesManager.getEntitlementSource(),
                expiresAt = AdvancedFeaturesManager.getEntitlementExpiresAt(),
                enabled = AdvancedFeaturesManager.isAdvancedEnabled(),
                switches = mapOf(
                    "router_card" to AdvancedFeaturesManager.isRouterStatusCardEnabled(),
                    "cpe_auto_refresh" to AdvancedFeaturesManager.isCpeAutoRefresh(),
                    "demo_mode" to AdvancedFeaturesManager.isDemoMode(),
                    "starry_theme" to AdvancedFeaturesManager.isStarryThemeEnabled(),
                    "ping_curve" to AdvancedFeaturesManager.isPingCurveEnabled()
                )
            )
        } catch (_: Exception) { /* 静默 */ }
    }
}
