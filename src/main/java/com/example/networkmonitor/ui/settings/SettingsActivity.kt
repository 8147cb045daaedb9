/*
 * Runs a settings screen that wires the back, my-info and history rows and a switch that finds an
 * upstream gateway with GatewayHelper.discoverUpstreamGateway on a background thread. The result
 * is stored in PreferenceHelper together with a Wi-Fi key made of SSID, BSSID and gateway IP. A
 * new lookup runs only when that key changes, is blank, or the user turns the switch on. Each
 * lookup takes a number from an AtomicInteger generation counter, and its timeout and thread
 * result apply only while that number is still current. renderUpstreamGatewayRow builds the row
 * text from preferences plus an in-memory override, and updateUpstreamGatewayAvailability dims and
 * disables the row without Wi-Fi.
 */
package com.example.networkmonitor.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.example.networkmonitor.network.NetworkStateManager
import com.example.networkmonitor.network.NetworkUploader
import com.example.networkmonitor.ui.BaseActivity
import com.example.networkmonitor.ui.history.HistoryActivity
import com.example.networkmonitor.ui.main.MainDialogHelper
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.DeviceUtil
import com.example.networkmonitor.utils.GatewayHelper
import com.example.networkmonitor.utils.PreferenceHelper
import com.example.networkmonitor.utils.t
import com.jalnono.networkmonitor.android.R

import java.util.concurrent.atomic.AtomicInteger

class SettingsActivity : BaseActivity() {
    companion object {
        /**
         * Intent extras are read once in onCreate and only passed on to the my-info dialog,
         * defaulting to false and an empty string when absent.
         */
        const val EXTRA_HAS_UPDATE = "extra_has_update"
        const val EXTRA_LATEST_VERSION = "extra_latest_version"
    }

    private lateinit var prefs: PreferenceHelper
    private lateinit var netManager: NetworkStateManager
    private var hasUpdate = false
    private var latestVersion = ""
    /**
     * Set around the programmatic isChecked write in renderUpstreamGatewayRow so the switch
     * listener returns early; without it, every render would look like a user toggle and restart
     * or cancel detection.
     */
    private var updatingUpstreamSwitch = false
    private var upstreamLastRefreshKey: String? = null
    /**
     * Failure text held only in memory, shown when no IP is stored and no persisted same-key
     * failure matches; it is cleared when a lookup starts, succeeds or the switch is turned off.
     */
    private var upstreamStatusTextOverride: String? = null
    private var upstreamTimeoutRunnable: Runnable? = null
    private val gatewayLogTag = "NetMonGateway"
    /**
     * This deadline only changes the UI. After 3000 ms the row shows failure, but the worker
     * thread keeps running, and its later result still applies because the timeout does not bump
     * the generation.
     */
    private val upstreamUiTimeoutMs = 3000L
    private val upstreamFailureColor = Color.parseColor("#8E8E93")
    private val upstreamNormalColor = Color.parseColor("#0A84FF")
    /**
     * Incremented when a lookup starts and when the switch is turned off. Runnables and thread
     * callbacks compare their captured value against it, so results from an older generation are
     * dropped.
     */
    private val upstreamDetectGeneration = AtomicInteger(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefs = PreferenceHelper(this)
        netManager = NetworkStateManager(this)
        AdvancedFeaturesManager.init(this)

        // 设置页打开埋点
        val clientUuid = prefs.getClientUuid()
        val aboutPhone = DeviceUtil.getAboutPhoneName(this)
        // Any Throwable from the package lookup, or a null versionName, yields "-".
        val appVersion = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "-" } catch (_: Throwable) { "-" }
        NetworkUploader.uploadFeature(clientUuid, "", aboutPhone, appVersion, "settings", "open")

        hasUpdate = intent.getBooleanExtra(EXTRA_HAS_UPDATE, false)
        latestVersion = intent.getStringExtra(EXTRA_LATEST_VERSION) ?: ""

        setupWindow()
        setupContent()
        updateLanguageUI()
        // The callback body is posted to the UI thread because it touches views. On each network
        // change it re-checks Wi-Fi, and a lookup runs only if the Wi-Fi key differs from the
        // persisted one.
        netManager.registerNetworkCallback { runOnUiThread {
            updateUpstreamGatewayAvailability()
            refreshUpstreamGatewayIfNeeded(reason = "network-change")
        } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the callback cannot touch this activity's
        // views after it is destroyed.
        netManager.unregisterNetworkCallback()
    }

    override fun onResume() {
        super.onResume()
        // Resuming re-evaluates availability and reruns detection only when the Wi-Fi key has
        // moved since the last stored attempt.
        updateUpstreamGatewayAvailability()
        refreshUpstreamGatewayIfNeeded(reason = "resume")
    }

    private fun setupWindow() {
        // Masks uiMode down to its night bits, so dark mode is detected regardless of the other
        // mode flags.
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(window, window.decorView).apply {
            window.statusBarColor = if (isDark) android.graphics.Color.parseColor("#1C1C1E") else Color.WHITE
            isAppearanceLightStatusBars = !isDark
        }
    }

    private fun setupContent() {
        findViewById<ImageButton?>(R.id.btnBack)?.setOnClickListener { v -> v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); finish() }

        setupUpstreamGatewayRow()
        MainDialogHelper.setupAdvancedSection(this, findViewById(R.id.settingsContent), prefs, null, null)

        findViewById<LinearLayout?>(R.id.rowMyInfo)?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            MainDialogHelper.showMyInfoPureDialog(this, prefs, hasUpdate, latestVersion)
        }

        findViewById<LinearLayout?>(R.id.rowHistory)?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            startActivity(Intent(this, HistoryActivity::class.java))
        }
    }

    private fun updateLanguageUI() {
        findViewById<TextView?>(R.id.tvSettingsTitle)?.text = t("设置", "Settings")
        findViewById<TextView?>(R.id.tvUpstreamGatewayLabel)?.text = t("上层网关监测", "Upstream Gateway Monitor")
        findViewById<TextView?>(R.id.tvMyInfoEntryTitle)?.text = t("我的信息", "My Information")
        findViewById<TextView?>(R.id.tvHistoryEntryTitle)?.text = t("历史记录", "History")
    }

    private fun setupUpstreamGatewayRow() {
        val sw = findViewById<SwitchCompat?>(R.id.switchUpstreamGateway) ?: return
        renderUpstreamGatewayRow()

        sw.setOnCheckedChangeListener { buttonView, isChecked ->
            if (updatingUpstreamSwitch) return@setOnCheckedChangeListener
            buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            Log.i(gatewayLogTag, "[settings.toggle] checked=$isChecked storedBefore='${prefs.upstreamGatewayIp}' enabledBefore=${prefs.upstreamGatewayEnabled}")
            if (isChecked) {
                prefs.upstreamGatewayEnabled = true
                renderUpstreamGatewayRow()
                // A manual enable always starts a fresh lookup, even if the key is unchanged, and
                // is the only path that shows a success toast.
                startUpstreamGatewayDetection(reason = "manual-toggle", showSuccessToast = true)
            } else {
                // Bumping the generation makes any pending timeout and in-flight thread result
                // stale. A lookup that finishes after the switch is off therefore writes nothing,
                // while the previously stored IP stays in preferences.
                upstreamDetectGeneration.incrementAndGet()
                cancelUpstreamTimeout()
                upstreamStatusTextOverride = null
                prefs.upstreamGatewayEnabled = false
                Log.i(gatewayLogTag, "[settings.toggle] disabled upstream gateway, storedIpKept='${prefs.upstreamGatewayIp}'")
                renderUpstreamGatewayRow()
                updateUpstreamGatewayAvailability()
            }
        }
    }

    private fun renderUpstreamGatewayRow() {
        val sw = findViewById<SwitchCompat?>(R.id.switchUpstreamGateway) ?: return
        val tvIp = findViewById<TextView?>(R.id.tvUpstreamGatewayIp)
        val failureText = if (prefs.isEnglish) "Upstream gateway not found" else "未获取到上层网关"
        val storedIp = prefs.upstreamGatewayIp.trim()
        val enabled = prefs.upstreamGatewayEnabled
        val currentKey = currentWifiRefreshKey()
        // A persisted failure counts only for the same network. For example, with lastRefreshKey
        // "A|B|G" and current key "A|B|G", the failure text shows; after moving to "C|D|H", it
        // does not.
        val hasSameKeyFailure = enabled && storedIp.isBlank() && prefs.upstreamGatewayLastLookupFailed && prefs.upstreamGatewayLastRefreshKey.isNotBlank() && prefs.upstreamGatewayLastRefreshKey == currentKey

        // The order sets precedence: disabled shows nothing, then a stored IP, then a persisted
        // same-key failure, then the transient override.
        val displayText = when {
            !enabled -> ""
            storedIp.isNotBlank() -> storedIp
            hasSameKeyFailure -> failureText
            !upstreamStatusTextOverride.isNullOrBlank() -> upstreamStatusTextOverride ?: ""
            else -> ""
        }
        // Only the failure string gets the grey color; IPs and other text use the blue color.
        val isFailureText = enabled && displayText == failureText

        Log.d(gatewayLogTag, "[settings.render] prefEnabled=$enabled stored='$storedIp' display='$displayText'")
        updatingUpstreamSwitch = true
        sw.isChecked = enabled
        updatingUpstreamSwitch = false
        tvIp?.text = displayText
        tvIp?.setTextColor(if (isFailureText) upstreamFailureColor else upstreamNormalColor)
        tvIp?.visibility = if (displayText.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * An optional force flag lets callers bypass the same-key skip; the callers shown here leave
     * it false.
     */
    private fun refreshUpstreamGatewayIfNeeded(reason: String, force: Boolean = false) {
        if (!prefs.upstreamGatewayEnabled) {
            renderUpstreamGatewayRow()
            return
        }
        if (!netManager.isWifiConnected()) {
            Log.i(gatewayLogTag, "[settings.detect] skip reason=$reason wifi=false")
            renderUpstreamGatewayRow()
            return
        }
        val currentKey = currentWifiRefreshKey()
        // A blank key, from a missing Wi-Fi service or an exception, never matches and so triggers
        // a lookup on every call.
        if (force || currentKey.isBlank() || currentKey != prefs.upstreamGatewayLastRefreshKey) {
            startUpstreamGatewayDetection(reason = reason, showSuccessToast = false)
        } else {
            Log.d(gatewayLogTag, "[settings.detect] skip reason=$reason sameKey=$currentKey")
            renderUpstreamGatewayRow()
        }
    }

    private fun startUpstreamGatewayDetection(reason: String, showSuccessToast: Boolean) {
        if (!prefs.upstreamGatewayEnabled) return
        if (!netManager.isWifiConnected()) {
            Log.i(gatewayLogTag, "[settings.detect] abort reason=$reason wifi=false")
            updateUpstreamGatewayAvailability()
            return
        }

        val sw = findViewById<SwitchCompat?>(R.id.switchUpstreamGateway) ?: return
        val failureText = if (prefs.isEnglish) "Upstream gateway not found" else "未获取到上层网关"
        val currentKey = currentWifiRefreshKey()
        // State is reset before the thread starts: the stored IP and failure flag are cleared, so
        // the row shows nothing while the lookup runs.
        val generation = upstreamDetectGeneration.incrementAndGet()
        upstreamLastRefreshKey = currentKey
        upstreamStatusTextOverride = null
        prefs.upstreamGatewayLastLookupFailed = false
        prefs.upstreamGatewayIp = ""
        cancelUpstreamTimeout()
        renderUpstreamGatewayRow()
        updateUpstreamGatewayAvailability()

        val timeoutRunnable = Runnable {
            // Exits if the switch was turned off or a newer lookup started after this one.
            if (upstreamDetectGeneration.get() != generation) return@Runnable
            upstreamStatusTextOverride = failureText
            // The timeout persists the key and failure flag, so a later resume on the same network
            // skips detection and keeps showing failure.
            prefs.upstreamGatewayLastRefreshKey = currentKey
            prefs.upstreamGatewayLastLookupFailed = true
            Log.w(gatewayLogTag, "[settings.detect] ui-timeout ${upstreamUiTimeoutMs}ms reason=$reason key=$currentKey")
            renderUpstreamGatewayRow()
            updateUpstreamGatewayAvailability()
        }
        upstreamTimeoutRunnable = timeoutRunnable
        // Posted on the switch view so cancelUpstreamTimeout can remove it from the same view's
        // queue.
        sw.postDelayed(timeoutRunnable, upstreamUiTimeoutMs)

        Thread {
            Log.i(gatewayLogTag, "[settings.detect] start reason=$reason key=$currentKey")
            // Blocking discovery runs off the UI thread. The activity is passed as context, and
            // the result is handed back through runOnUiThread.
            val upstreamIp = GatewayHelper.discoverUpstreamGateway(this)
            Log.i(gatewayLogTag, "[settings.detect] finished reason=$reason key=$currentKey upstreamIp=$upstreamIp")
            runOnUiThread {
                if (upstreamDetectGeneration.get() != generation) {
                    Log.i(gatewayLogTag, "[settings.detect] stale result ignored generation=$generation reason=$reason")
                    return@runOnUiThread
                }
                cancelUpstreamTimeout()
                // A null or blank result counts as failure. Both branches persist the current key,
                // so the same network is not probed again until it changes or the user toggles.
                if (!upstreamIp.isNullOrBlank()) {
                    prefs.upstreamGatewayIp = upstreamIp
                    prefs.upstreamGatewayLastRefreshKey = currentKey
                    prefs.upstreamGatewayLastLookupFailed = false
                    upstreamStatusTextOverride = null
                    Log.i(gatewayLogTag, "[settings.detect] saved upstreamIp=$upstreamIp enabled=true reason=$reason key=$currentKey")
                    if (showSuccessToast) Toast.makeText(this, if (prefs.isEnglish) "Upstream gateway enabled: $upstreamIp" else "已启用上层网关 $upstreamIp", Toast.LENGTH_SHORT).show()
                } else {
                    upstreamStatusTextOverride = failureText
                    prefs.upstreamGatewayLastRefreshKey = currentKey
                    prefs.upstreamGatewayLastLookupFailed = true
                    Log.w(gatewayLogTag, "[settings.detect] failed reason=$reason key=$currentKey")
                }
                renderUpstreamGatewayRow()
                updateUpstreamGatewayAvailability()
            }
        }.start()
    }

    private fun cancelUpstreamTimeout() {
        val sw = findViewById<SwitchCompat?>(R.id.switchUpstreamGateway) ?: return
        // If the switch view is missing, this returns before clearing the field, and the runnable
        // may still fire later.
        upstreamTimeoutRunnable?.let { sw.removeCallbacks(it) }
        upstreamTimeoutRunnable = null
    }

    private fun currentWifiRefreshKey(): String {
        return try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiManager.connectionInfo
            // Surrounding quotes are stripped from the SSID, and the "<unknown ssid>" placeholder
            // becomes empty, as does the BSSID placeholder below. Joined with "|", a network with
            // no readable SSID or BSSID gives a key like "||G".
            val ssid = info?.ssid?.replace("\"", "")?.takeIf { !it.isNullOrBlank() && it != "<unknown ssid>" } ?: ""
            val bssid = info?.bssid?.takeIf { !it.isNullOrBlank() && it != "02:00:00:00:00:00" } ?: ""
            val gateway = GatewayHelper.currentGatewayIp(this)
            listOf(ssid, bssid, gateway).joinToString("|")
        } catch (e: Exception) {
            Log.w(gatewayLogTag, "[settings.detect] wifi key read failed", e)
            ""
        }
    }

    private fun updateUpstreamGatewayAvailability() {
        val row = findViewById<LinearLayout?>(R.id.rowUpstreamGateway)
        val sw = findViewById<SwitchCompat?>(R.id.switchUpstreamGateway) ?: return
        val tvIp = findViewById<TextView?>(R.id.tvUpstreamGatewayIp)
        val tvLabel = findViewById<TextView?>(R.id.tvUpstreamGatewayLabel)
        val icon = findViewById<ImageView?>(R.id.ivUpstreamGatewayIcon)
        val isWifi = netManager.isWifiConnected()
        Log.d(gatewayLogTag, "[settings.availability] isWifi=$isWifi enabledPref=${prefs.upstreamGatewayEnabled} stored='${prefs.upstreamGatewayIp}'")
        // The switch stays checked without Wi-Fi but cannot be toggled, and the row is dimmed to
        // 0.45 alpha.
        sw.isEnabled = isWifi
        row?.alpha = if (isWifi) 1f else 0.45f
        tvLabel?.alpha = if (isWifi) 1f else 0.45f
        tvIp?.alpha = if (isWifi) 1f else 0.45f
        icon?.alpha = if (isWifi) 1f else 0.45f
        // Losing Wi-Fi clears the in-memory key; the persisted key in preferences is left
        // untouched.
        if (!isWifi) upstreamLastRefreshKey = null
        renderUpstreamGatewayRow()
    }
}
