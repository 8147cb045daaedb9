/*
 * Drives the speed-test screen. A tap on the start card either runs SpeedTestEngine, whose
 * callbacks write ping, download and upload values into the views, or in demo mode plays
 * DemoManager keyframes on a main-looper Handler. Results, ping text, server text and the live
 * instance (current) live in the companion object, so a recreated screen shows the last result and
 * still receives callbacks from a test started by an earlier instance. Finished or stopped tests
 * are uploaded through NetworkUploader and saved in HistoryStore. A space theme swaps colors and
 * backgrounds, and the theme is undone with originals captured in initUI.
 */
package com.example.networkmonitor.ui.speedtest

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.toColorInt
import androidx.core.view.WindowInsetsControllerCompat

import com.example.networkmonitor.core.SpeedTestEngine
import com.example.networkmonitor.core.SpeedTestFlowCallbacks
import com.example.networkmonitor.network.NetworkInfoCollector
import com.example.networkmonitor.network.NetworkStateManager
import com.example.networkmonitor.network.NetworkUploader
import com.example.networkmonitor.ui.BaseActivity
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.management.ManagementActivity
import com.example.networkmonitor.ui.speedtest.custom.GlowRingView
import com.example.networkmonitor.ui.speedtest.custom.SpaceBackgroundView
import com.example.networkmonitor.ui.speedtest.custom.WaterFillView
import com.example.networkmonitor.ui.view.GlassNavigationBar
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.DebugLogger
import com.example.networkmonitor.utils.DemoManager
import com.example.networkmonitor.utils.DeviceUtil
import com.example.networkmonitor.utils.GatewayHelper
import com.example.networkmonitor.utils.HistoryStore
import com.example.networkmonitor.utils.PreferenceHelper
import com.example.networkmonitor.utils.t
import com.example.networkmonitor.widget.SpeedWidgetProvider
import com.google.android.material.card.MaterialCardView
import com.jalnono.networkmonitor.android.R

class SpeedTestActivity : BaseActivity() {

    private val gatewayLogTag = "NetMonGateway"
    private lateinit var btnStartContainer: com.google.android.material.card.MaterialCardView
    private lateinit var btnStartText: TextView
    internal lateinit var waterFillView: WaterFillView
    private lateinit var spaceBackgroundView: SpaceBackgroundView
    private lateinit var tvPing: TextView
    private lateinit var tvServerNode: TextView
    private lateinit var tvDevice: TextView
    private lateinit var tvNetEnv: TextView
    private lateinit var ivNetTypeIcon: android.widget.ImageView
    private lateinit var tvDownload: TextView
    internal lateinit var tvUpload: TextView
    private lateinit var layoutUpload: View
    private lateinit var cardSpacer: View
    internal lateinit var glowRingView: GlowRingView

    /**
     * Set to the looked-up brand when the device label is generated from it, and cleared when a
     * user label or phone name is shown. updateLanguageUI rebuilds the label from it whenever it
     * is non-null.
     */
    private var routerBrand: String? = null
    private lateinit var prefs: PreferenceHelper
    private lateinit var netManager: NetworkStateManager

    /**
     * True while the demo chain is posted. The runnables check it on every tick, so setting it
     * false stops the chain at its next step; it also stops a second demo from starting on top of
     * the first.
     */
    internal var isDemoRunning = false
    /**
     * Bound to the main looper, so every demo tick runs on the UI thread and can touch views
     * directly. onDestroy and stopTestManually drop all of its pending posts.
     */
    internal val demoHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test)
        // Registers this instance as the target of engine callbacks, so a test started by an older
        // instance writes into these views.
        current = this

        prefs = PreferenceHelper(this)
        netManager = NetworkStateManager(this)

        // Initialised before any demo-mode or theme query below reads it.
        AdvancedFeaturesManager.init(this)

        // Order matters: initUI must assign the views before updateLanguageUI reads btnStartText,
        // tvPing and tvServerNode. initUI also captures the original colors before its own
        // applySpaceTheme call.
        setupStatusBar()
        initUI()
        setupNavigation()
        updateLanguageUI()

        // ═══ 注册网络状态变化回调 ═══
        // 网络切换时：更新网络名、网络类型图标和设备名
        netManager.registerNetworkCallback {
            // The callback moves to the main thread before any view is touched. In demo mode the
            // fixed demo network name stays, while the icon and device name are still refreshed;
            // refreshDeviceNameForCurrentNetwork itself returns early in demo mode.
            runOnUiThread {
                val isDemo = AdvancedFeaturesManager.isDemoMode()
                if (!isDemo) {
                    tvNetEnv.text = netManager.getSimpleNetworkName(prefs.isEnglish)
                }
                updateNetTypeIcon(netManager.getCurrentNetTypeForSpeedTest())
                refreshDeviceNameForCurrentNetwork()

                // 刷新服务器地点缓存
                NetworkInfoCollector.onNetworkChanged(applicationContext)

                // 如果用户从未测速过，不显示服务器节点，保持清爽
                if (!SpeedTestEngine.isTesting && !hasTested) {
                    // Only when no test is running and none has finished in this process. The node
                    // line is blanked and made INVISIBLE, so it keeps its layout space.
                    DebugLogger.logEvent("[SpeedUI][NET] netCallback → clear serverNode (never tested)")
                    tvServerNode.visibility = View.INVISIBLE
                    tvServerNode.text = ""
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending demo ticks so no runnable touches the views of a destroyed screen, then
        // unregisters the network callback set up in onCreate.
        demoHandler.removeCallbacksAndMessages(null)
        netManager.unregisterNetworkCallback()
        // Clears current only if it still points here, so a newer instance that already took the
        // slot keeps receiving engine callbacks.
        if (current === this) current = null
    }

    override fun onResume() {
        super.onResume()

        // Tab 1 is marked again on every resume; setupNavigation sets it only once, in onCreate.
        val navBar = findViewById<GlassNavigationBar>(R.id.glassNavBar)
        navBar?.setCurrentTab(1)

        // Reapplied on each resume so preference changes made while this screen was in the
        // background show up.
        updateLanguageUI()
        applySpaceTheme()
        refreshDeviceNameForCurrentNetwork()

        val isDemo = AdvancedFeaturesManager.isDemoMode()
        // Demo mode overrides the network and device text with fixed values; otherwise the network
        // name is read again.
        if (isDemo) {
            tvNetEnv.text = "WiFi (Acme_Ultra_5G)"
            tvDevice.text = if (prefs.isEnglish) "My Acme W200" else "我的 Acme W200"
        } else {
            tvNetEnv.text = netManager.getSimpleNetworkName(prefs.isEnglish)
        }

        // The extra is removed before the click, so a later resume with the same intent does not
        // start a second test. performClick goes through the start card's listener, and so through
        // startTest and its haptic feedback.
        if (intent?.getBooleanExtra("EXTRA_AUTO_START_SPEED", false) == true) {
            intent?.removeExtra("EXTRA_AUTO_START_SPEED")
            if (!SpeedTestEngine.isTesting) {
                btnStartContainer.performClick()
            }
        }

        // A test that is still running at this resume, for example one started by an earlier
        // instance, gets its testing look back. The ring's upload mode is inferred from the button
        // text, which onDownloadFinished sets to the uploading label.
        if (SpeedTestEngine.isTesting) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            updateTestUIState(true)
            val isUploading =
                btnStartText.text.toString().contains("Upload") || btnStartText.text.toString()
                    .contains("上传")
            glowRingView.startAnim(isUploading)
        }
    }

    private fun setupStatusBar() {
        // A transparent status bar plus LAYOUT_FULLSCREEN and LAYOUT_STABLE lets the content draw
        // beneath it.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val isNight =
            (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        // 浅色模式下状态栏用深色图标
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            !isNight
    }

    private fun initUI() {
        btnStartContainer = findViewById(R.id.btnStartContainer)
        btnStartText = findViewById(R.id.btnStartText)
        glowRingView = findViewById(R.id.glowRingView)
        waterFillView = findViewById(R.id.waterFillView)

        tvPing = findViewById(R.id.tvPing)
        tvServerNode = findViewById(R.id.tvServerNode)
        tvDownload = findViewById(R.id.tvDownloadSpeed)
        tvUpload = findViewById(R.id.tvUploadSpeed)
        layoutUpload = findViewById(R.id.layoutUpload)
        cardSpacer = findViewById(R.id.cardSpacer)

        tvDevice = findViewById(R.id.etDeviceName)
        tvNetEnv = findViewById(R.id.tvNetEnv)
        ivNetTypeIcon = findViewById(R.id.ivNetTypeIcon)
        val tvLangSwitch = findViewById<TextView>(R.id.tvLangSwitch)

        // Starting values come from the launching intent, and a missing extra becomes an empty
        // string. refreshDeviceNameForCurrentNetwork below overwrites the device text unless demo
        // mode is on.
        routerBrand = intent.getStringExtra("EXTRA_ROUTER_BRAND")
        tvDevice.text = intent.getStringExtra("EXTRA_DEVICE_NAME") ?: ""
        tvNetEnv.text = intent.getStringExtra("EXTRA_NET_ENV") ?: ""

        tvDownload.textSize = 55f
        tvUpload.textSize = 55f
        updateNetTypeIcon() // 无参数：优先恢复 lastNetTypeApplied
        refreshDeviceNameForCurrentNetwork()

        // hasTested and the last* texts live in the companion object, so a recreated screen shows
        // the previous result instead of the layout defaults.
        if (hasTested) {
            tvDownload.text = lastDownloadResult
            tvUpload.text = lastUploadResult
            layoutUpload.visibility = View.VISIBLE
            cardSpacer.visibility = View.VISIBLE

            // 恢复上次的 ping 和服务器节点显示
            if (lastPingText.isNotEmpty()) {
                tvPing.text = lastPingText
                tvPing.visibility = View.VISIBLE
            }
            if (lastServerText.isNotEmpty()) {
                tvServerNode.text = lastServerText
                tvServerNode.visibility = View.VISIBLE
            }
            // 注意：如果用户从未测速过，不恢复任何服务器信息
        }

        // Flips the stored language flag and relabels in place, without recreating the screen.
        tvLangSwitch.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            prefs.isEnglish = !prefs.isEnglish
            updateLanguageUI()
        }

        // One button both starts and stops: a tap stops while the engine reports testing and
        // starts otherwise. A tap during the demo reaches startTest, where runDemoSpeedTest
        // returns at once because isDemoRunning is set.
        btnStartContainer.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (SpeedTestEngine.isTesting) stopTestManually() else startTest()
        }

        spaceBackgroundView = findViewById(R.id.spaceBackgroundView)
        // 保存原始背景色
        val tvTitle = findViewById<android.widget.ImageView>(R.id.tvTitle)
        val tvTitleText = findViewById<TextView>(R.id.tvTitleText)
        // These originals must be read before the applySpaceTheme call at the end of initUI, which
        // may replace them with white or transparent values. Read later, they would hold the
        // themed values and the normal theme could not be restored.
        origTitleTextColors = tvTitleText.textColors

        origTitleIconTint = tvTitle.imageTintList

        origRootBg = findViewById<android.widget.LinearLayout>(R.id.speedRootColumn).background

        origHeaderBg = findViewById<android.widget.RelativeLayout>(R.id.speedHeaderBar).background

        origCardBg = btnStartContainer.cardBackgroundColor

        applySpaceTheme()
    }


    /**
     * Applies or removes the space theme on every themed view. The saved preference is first
     * forced off when the feature is not enabled, so a stale setting cannot turn the theme on.
     */
    private fun applySpaceTheme() {
        // 星空主题未解锁时，强制关闭已保存的星空设置
        if (prefs.speedSpaceTheme && !AdvancedFeaturesManager.isStarryThemeEnabled()) {
            prefs.speedSpaceTheme = false
        }
        val isSpace = prefs.speedSpaceTheme
        val secondaryColor = if (isSpace) "#B3FFFFFF".toColorInt() else "#999999".toColorInt()
        val primaryColor = if (isSpace) "#E6FFFFFF".toColorInt() else "#0A84FF".toColorInt()

        spaceBackgroundView.visibility = if (isSpace) View.VISIBLE else View.GONE

        // 获取需要修改背景色的 View（使用局部变量，不要赋值给成员变量）
        val speedRootColumn = findViewById<android.widget.LinearLayout>(R.id.speedRootColumn)
        val speedHeaderBar = findViewById<android.widget.RelativeLayout>(R.id.speedHeaderBar)

        // speedRootColumn 和 speedHeaderBar 设为透明，让星空背景透出来
        if (isSpace) {
            speedRootColumn.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            speedHeaderBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        } else {
            // 恢复默认背景
            speedRootColumn.background = origRootBg
            speedHeaderBar.background = origHeaderBg
        }

        val tvTitle = findViewById<android.widget.ImageView>(R.id.tvTitle)
        val tvTitleText = findViewById<TextView>(R.id.tvTitleText)
        if (isSpace) {
            // Title icon白色
            tvTitle.imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
            // Title text白色
            tvTitleText.setTextColor(android.graphics.Color.WHITE)
        } else {
            // 恢复原始颜色
            tvTitle.imageTintList = origTitleIconTint

            origTitleTextColors?.let { tvTitleText.setTextColor(it) }
        }

        // Every normal-theme color is written out explicitly, so switching back needs no saved
        // value for these views.
        findViewById<TextView>(R.id.tvLangSwitch).setTextColor(if (isSpace) primaryColor else "#0A84FF".toColorInt())

        tvDevice.setTextColor(if (isSpace) primaryColor else "#0A84FF".toColorInt())
        tvNetEnv.setTextColor(if (isSpace) primaryColor else "#0A84FF".toColorInt())

        findViewById<TextView>(R.id.tvDlLabel).setTextColor(if (isSpace) secondaryColor else "#999999".toColorInt())
        findViewById<TextView>(R.id.tvUlLabel).setTextColor(if (isSpace) secondaryColor else "#999999".toColorInt())
        findViewById<TextView>(R.id.tvDlUnit).setTextColor(if (isSpace) secondaryColor else "#999999".toColorInt())
        findViewById<TextView>(R.id.tvUlUnit).setTextColor(if (isSpace) secondaryColor else "#999999".toColorInt())

        // 速度数字
        // 星空模式：下载白/上传白; 普通模式：下载蓝/上传绿
        tvDownload.setTextColor(if (isSpace) android.graphics.Color.WHITE else "#007AFF".toColorInt())
        tvUpload.setTextColor(if (isSpace) android.graphics.Color.WHITE else "#32D74B".toColorInt())
        tvPing.setTextColor(if (isSpace) secondaryColor else "#8E8E93".toColorInt())
        tvServerNode.setTextColor(if (isSpace) secondaryColor else "#999999".toColorInt())

        // The card color comes back from origCardBg; if none was captured, the black of the space
        // theme stays.
        if (isSpace) {
            btnStartContainer.setCardBackgroundColor(android.graphics.Color.BLACK)
        } else {
            origCardBg?.let { btnStartContainer.setCardBackgroundColor(it) }
        }

        waterFillView.setSpaceTheme(isSpace)
        glowRingView.spaceTheme = isSpace

        // Update navigation bar theme
        val navBar = findViewById<GlassNavigationBar>(R.id.glassNavBar)
        navBar?.forceDark = isSpace

        // 重新应用网络类型图标着色
        updateNetTypeIcon()

        // The space theme always uses light status-bar glyphs (isAppearanceLightStatusBars false).
        // Otherwise dark glyphs appear in day mode, as in setupStatusBar.
        val isNight = (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = if (isSpace) false else !isNight
        // Button colors also depend on the theme, so the button is redrawn for the current testing
        // state.
        updateTestUIState(SpeedTestEngine.isTesting)
    }

    // 保存变量
    private var origTitleIconTint: ColorStateList? = null
    private var origTitleTextColors: ColorStateList? = null
    private var origRootBg: android.graphics.drawable.Drawable? = null
    private var origHeaderBg: android.graphics.drawable.Drawable? = null
    private var origCardBg: ColorStateList? = null

    /**
     * 上次应用到 UI 的网络类型，无参调用 updateNetTypeIcon() 时复用。
     */
    private var lastNetTypeApplied: String? = null

    /**
     * 按网络类型设置图标：
     *   - 星空模式下图标着白色
     *   - 非星空模式：WIFI 图标灰色，其余类型不着色
     *   - 未知类型隐藏图标
     * 无参调用时依次退回 lastNetTypeApplied → intent 中的 EXTRA_NET_TYPE → "DEFAULT"。
     */
    private fun updateNetTypeIcon(netType: String? = null) {
        // Example: the first call from initUI has no argument and no cached value, so it takes
        // EXTRA_NET_TYPE. If that is missing too, "DEFAULT" falls into the else branch and hides
        // the icon. The resolved type is cached even when it came from the intent, so later
        // no-argument calls from applySpaceTheme keep the same type.
        val cachedType = netType ?: lastNetTypeApplied ?: intent.getStringExtra("EXTRA_NET_TYPE") ?: "DEFAULT"
        lastNetTypeApplied = cachedType
        val isSpace = prefs.speedSpaceTheme
        // A null tint leaves the drawable's own colors.
        val iconTint = if (isSpace) ColorStateList.valueOf(android.graphics.Color.WHITE) else null

        val wifiGray = ColorStateList.valueOf("#8E8E93".toColorInt())

        // Type strings must match exactly. Any other value, "DEFAULT" included, takes the else
        // branch, which hides only the icon and keeps the network name visible.
        when (cachedType) {
            "WIFI6" -> {
                ivNetTypeIcon.imageTintList = iconTint
                ivNetTypeIcon.setImageResource(R.drawable.icon_wifi6)
                ivNetTypeIcon.visibility = View.VISIBLE
                tvNetEnv.visibility = View.VISIBLE
            }

            "WIFI7" -> {
                ivNetTypeIcon.imageTintList = iconTint
                ivNetTypeIcon.setImageResource(R.drawable.icon_wifi7)
                ivNetTypeIcon.visibility = View.VISIBLE
                tvNetEnv.visibility = View.VISIBLE
            }

            "5G" -> {
                ivNetTypeIcon.imageTintList = iconTint
                ivNetTypeIcon.setImageResource(R.drawable.icon_5g)
                ivNetTypeIcon.visibility = View.VISIBLE
                tvNetEnv.visibility = View.VISIBLE
            }

            "4G" -> {
                ivNetTypeIcon.imageTintList = iconTint
                ivNetTypeIcon.setImageResource(R.drawable.icon_lte)
                ivNetTypeIcon.visibility = View.VISIBLE
                tvNetEnv.visibility = View.VISIBLE
            }

            "WIFI" -> {
                // Only the plain WIFI icon gets a gray tint outside the space theme; the other
                // icons keep their drawable colors there.
                ivNetTypeIcon.setImageResource(R.drawable.baseline_wifi_24)
                ivNetTypeIcon.imageTintList = if (isSpace) iconTint else wifiGray
                ivNetTypeIcon.visibility = View.VISIBLE
                tvNetEnv.visibility = View.VISIBLE
            }

            else -> {
                ivNetTypeIcon.imageTintList = null
                ivNetTypeIcon.visibility = View.GONE
                tvNetEnv.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Chooses the device label for the active network. In demo mode the demo text set in onResume
     * is left alone. With no active network or no capabilities it returns before changing
     * anything.
     */
    private fun refreshDeviceNameForCurrentNetwork() {
        if (AdvancedFeaturesManager.isDemoMode()) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return
        when {
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> {
                val wifiManager =
                    applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val bssid = wifiManager.connectionInfo?.bssid.orEmpty()
                // 按 SSID 查用户手动改的名，查不到再按 BSSID 查
                val ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "").orEmpty()
                // The system reports the SSID in quotes, so a quoted Home becomes Home before the
                // lookup. A blank SSID name falls back to the BSSID name, and a blank BSSID gives
                // an empty label, which leads to the brand branch.
                val userLabel = prefs.getWifiNameBySsid(ssid)
                    .ifBlank { if (bssid.isBlank()) "" else prefs.getBssidName(bssid) }
                // A user label wins and clears routerBrand, so a language switch does not replace
                // it with the brand text.
                if (!userLabel.isNullOrBlank()) {
                    routerBrand = null
                    tvDevice.text = userLabel
                } else {
                    // The brand is looked up from the BSSID, and the label is built in the current
                    // language; updateLanguageUI rebuilds it on a switch.
                    routerBrand = netManager.getRouterBrand(bssid)
                    tvDevice.text = if (prefs.isEnglish) "My ${routerBrand} Router" else "我的 ${routerBrand} 路由器"
                }
            }

            // Cellular and every other transport show the custom cellular name, or the phone's
            // name when that is blank.
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                routerBrand = null
                tvDevice.text = prefs.customCellularName.ifBlank { DeviceUtil.getAboutPhoneName(this) }
            }

            else -> {
                // 其他 transport 按蜂窝处理
                routerBrand = null
                tvDevice.text = prefs.customCellularName.ifBlank { DeviceUtil.getAboutPhoneName(this) }
            }
        }
    }

    /**
     * Begins a real test, or hands off to the demo in demo mode. It sends a start event, resets
     * the views and gives SpeedTestEngine one callback per stage; each callback runs on whichever
     * instance is current when it fires.
     */
    private fun startTest() {
        if (AdvancedFeaturesManager.isDemoMode()) {
            runDemoSpeedTest()
            return
        }

        // The version becomes "-" when versionName is null or the package lookup throws anything.
        NetworkUploader.uploadFeature(
            uuid = prefs.getClientUuid(),
            deviceName = "",
            phoneModel = DeviceUtil.getAboutPhoneName(this),
            version = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "-" } catch (_: Throwable) { "-" },
            feature = "speed_test",
            action = "start"
        )

        // Keeps the display on during the test; finishTest and stopTestManually clear the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 预热服务器节点信息
        NetworkInfoCollector.warmupServerCity(prefs.isEnglish)

        // The upload row and spacer stay hidden until onDownloadFinished shows them, and the ring
        // starts in download mode (false).
        tvDownload.text = "0.0"
        tvUpload.text = "0.0"
        layoutUpload.visibility = View.GONE
        cardSpacer.visibility = View.GONE
        updateTestUIState(true)
        glowRingView.startAnim(false)
        waterFillView.reset()
        tvPing.visibility = View.VISIBLE
        // 隐藏服务器节点直到拿到数据（测试中不显示旧值）
        tvServerNode.visibility = View.INVISIBLE
        tvPing.text = if (prefs.isEnglish) "Delay: -- ms" else "延迟: -- ms"

        // Sends the reset values to the widget at once.
        syncWidget()

        // Each callback runs on the screen shown at that moment (current), or on this one when
        // none is, so a test keeps reaching the screen after it is recreated.
        SpeedTestEngine.startTest(
            context = applicationContext,
            flowUi = SpeedTestFlowCallbacks(
                onPingResult = { ping -> (current ?: this).run {
                    // A null ping shows the error label. The text is stored in lastPingText so a
                    // recreated screen shows it again.
                    tvPing.text = if (ping != null) {
                        if (prefs.isEnglish) "Delay: $ping ms" else "延迟: $ping ms"
                    } else {
                        if (prefs.isEnglish) "Delay: Error" else "延迟: 错误"
                    }
                    // 保存 ping 文本
                    lastPingText = tvPing.text.toString()
                    tvPing.visibility = View.VISIBLE
                    // 立即显示服务器节点
                    showServerName()
                    // 中文城市名尚未就绪时，就绪后再刷新
                    if (!prefs.isEnglish && NetworkInfoCollector.cachedCityZh.isNullOrBlank()) {
                        // Without a cached Chinese city name, showServerName runs again once
                        // NetworkInfoCollector reports it ready. That refresh goes through
                        // runOnUiThread of the activity that handled the ping, so the view change
                        // happens on the main thread.
                        NetworkInfoCollector.onCityZhReady = {
                            runOnUiThread { showServerName() }
                        }
                    }
                    syncWidget()
                } },
                onDownloadProgress = { speed -> (current ?: this).run {
                    // Progress is ignored once the engine no longer reports testing, so a late
                    // update after stop or finish cannot overwrite the recorded result. Example:
                    // raw 95.2 shows as 100.0 after the display boost.
                    if (SpeedTestEngine.isTesting) {
                        tvDownload.text = SpeedTestActivity.boostMbpsForDisplay(speed)
                        waterFillView.updateSpeed(speed, false)
                        syncWidget()
                    }
                } },
                onDownloadFinished = { (current ?: this).run {
                    // Keeps the boosted download text as the result, shows the upload row, and
                    // switches the ring, fill and button label to the upload stage. onResume and
                    // updateLanguageUI later read that label to tell the stage.
                    if (SpeedTestEngine.isTesting) {
                        lastDownloadResult = tvDownload.text.toString()
                        layoutUpload.visibility = View.VISIBLE
                        cardSpacer.visibility = View.VISIBLE
                        glowRingView.startAnim(true)
                        waterFillView.reset()
                        btnStartText.text = if (prefs.isEnglish) "Uploading..." else "上传中..."
                        syncWidget()
                    }
                } },
                onUploadProgress = { speed -> (current ?: this).run {
                    if (SpeedTestEngine.isTesting) {
                        // Upload also feeds the glow ring's speed, while the download stage
                        // updates only the fill view.
                        tvUpload.text = SpeedTestActivity.boostMbpsForDisplay(speed)
                        waterFillView.updateSpeed(speed, true)
                        glowRingView.updateSpeed(speed, true)
                        syncWidget()
                    }
                } },
                onFullyComplete = {
                    (current ?: this).finishTest()
                }
            )
        )
    }

    /**
     * Shows the server name in the current language and stores it in lastServerText for restoring.
     * It runs after ping, on a language switch, after a stop and at the end of the demo, so it may
     * run several times per test.
     */
    private fun showServerName() {
        val serverName = NetworkInfoCollector.formatServerNameForReport(prefs.isEnglish)
        val display = if (prefs.isEnglish) "Server: $serverName" else "服务器: $serverName"
        DebugLogger.logEvent("[SpeedUI][SRV] showServerName called: '$display' cityZh='${NetworkInfoCollector.cachedCityZh}' cityEn='${NetworkInfoCollector.cachedCityEn}'")
        tvServerNode.text = display
        // 保存服务器节点文本，重建界面时恢复
        lastServerText = display
        tvServerNode.visibility = View.VISIBLE
    }

    /**
     * Stops both a real test and a running demo, then records the values on screen as the result.
     * These may be partial, for example a finished download with upload still at 0.0.
     */
    private fun stopTestManually() {
        isDemoRunning = false
        demoHandler.removeCallbacksAndMessages(null)

        val currentDown = tvDownload.text.toString()
        val currentUp = tvUpload.text.toString()
        SpeedTestEngine.stopAll()
        lastDownloadResult = currentDown
        lastUploadResult = currentUp
        hasTested = true
        // Partial results are uploaded and written to history exactly like completed ones.
        uploadResults(currentDown, currentUp)

        // Unlike finishTest, this also fills and shows the server line, even when the test stopped
        // before the ping callback.
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            updateTestUIState(false)
            glowRingView.stopAnim()
            glowRingView.visibility = View.INVISIBLE
            waterFillView.reset()
            showServerName()
            syncWidget()
        }
    }

    private fun finishTest() {
        // Only the first call made while the engine reports testing records and uploads;
        // isTesting = false right after the check turns any repeated finish into a no-op.
        if (!SpeedTestEngine.isTesting) return
        SpeedTestEngine.isTesting = false
        val currentDown = tvDownload.text.toString()
        val currentUp = tvUpload.text.toString()
        lastDownloadResult = currentDown
        lastUploadResult = currentUp
        hasTested = true
        uploadResults(currentDown, currentUp)

        // The view cleanup goes through runOnUiThread, which runs it at once when already on the
        // main thread.
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            updateTestUIState(false)
            waterFillView.reset()
            glowRingView.stopAnim()
            glowRingView.visibility = View.INVISIBLE
            syncWidget()
        }
    }

    /**
     * Gathers the values on screen plus network details, uploads them from a background thread and
     * adds a history record. dl and ul arrive as display text, so the stored values are the
     * boosted, formatted numbers.
     */
    private fun uploadResults(dl: String, ul: String) {
        // Keeps only digits and dots: "Delay: 23 ms" gives 23, while the error and placeholder
        // texts give an empty string.
        val pingVal = tvPing.text.toString().replace("[^0-9.]".toRegex(), "")
        val netEnv = tvNetEnv.text.toString()
        val deviceName = tvDevice.text.toString()
        val modelName = DeviceUtil.getAboutPhoneName(this)
        val speedServerName = NetworkInfoCollector.formatServerNameForReport(prefs.isEnglish)
        val cityLoc = NetworkInfoCollector.getSimpleLocation()

        val versionName = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "Unknown" } catch (e: Exception) { "v1.0" }

        // 采集 WiFi 详情（频段、模式、信道、RSSI、链路速率），失败时保持 "N/A"
        var wifiDetail: String = "N/A"
        // Any failure while reading Wi-Fi info leaves "N/A", and so does a null BSSID. The band is
        // split at 4000 MHz: frequency 5180 gives 5G and 2437 gives 2.4G.
        run {
            try {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                val info = wm?.connectionInfo
                if (info?.bssid != null) {
                    val band = if (info.frequency > 4000) "5G" else "2.4G"
                    val mode = netManager.getWifiMode(info)
                    wifiDetail = "$band $mode CH:${netManager.getChannelByFrequency(info.frequency)} RSSI:${info.rssi}dBm ${info.linkSpeed}Mbps"
                }
            } catch (_: Exception) {}
        }

        // 在后台线程获取本机 IP 和 BSSID，再回主线程上传
        Thread {
            // The IP and BSSID lookups run on a plain background thread, and the upload call is
            // then made from the main thread. Every other field was read into local values before
            // the thread starts, so later view changes do not reach the upload.
            val localIp = NetworkInfoCollector.getLocalIpAddress(applicationContext)
            val bssid = NetworkInfoCollector.getBSSID(applicationContext)
            runOnUiThread {
                NetworkUploader.uploadSpeed(
                    uuid = prefs.getClientUuid(),
                    deviceName = deviceName,
                    phoneModel = modelName,
                    ip = localIp,
                    loc = cityLoc,
                    bssid = bssid,
                    netType = netEnv,
                    serverName = speedServerName,
                    dl = dl,
                    ul = ul,
                    ping = pingVal,
                    detail = wifiDetail,
                    version = versionName
                )
            }
        }.start()

        // The network type comes from the label text, with the Wi-Fi check first. "WiFi
        // (Acme_Ultra_5G)" gives WIFI, a label with 5G but no Wi-Fi gives 5G, and anything else,
        // an empty label included, gives 4G.
        val nType = if (netEnv.contains("WiFi", true) || netEnv.contains("Wi-Fi", true)) "WIFI"
        else if (netEnv.contains("5G", true)) "5G" else "4G"
        // The history write runs right away on the calling thread, before the background upload is
        // made.
        HistoryStore.addSpeed(
            context = this,
            r = HistoryStore.SpeedRecord(
                ts = System.currentTimeMillis(),
                dl = dl,
                ul = ul,
                ping = pingVal,
                server = speedServerName,
                net = nType,
                ssid = netManager.getCurrentSsid(),
                device = tvDevice.text?.toString().orEmpty()
            )
        )
    }

    /**
     * Sets the button's text, size and colors for the two states, styled by the space setting.
     * While testing, an existing upload label is kept so the upload stage is not reset to the
     * testing label; when idle the label is always GO.
     */
    internal fun updateTestUIState(isTesting: Boolean) {
        val isSpace = prefs.speedSpaceTheme
        // Guards calls made before initUI assigns spaceBackgroundView.
        if (::spaceBackgroundView.isInitialized) {
            spaceBackgroundView.setTesting(isTesting)
        }
        if (isTesting) {
            btnStartText.textSize = 18f
            btnStartText.setTextColor(if (isSpace) "#B3FFFFFF".toColorInt() else "#8E8E93".toColorInt())
            if (!btnStartText.text.contains("Upload") && !btnStartText.text.contains("上传")) {
                btnStartText.text = if (prefs.isEnglish) "Testing..." else "测试中..."
            }
            btnStartContainer.strokeColor =
                if (isSpace) "#CCFFFFFF".toColorInt() else "#D1D1D6".toColorInt()
        } else {
            btnStartText.textSize = 36f
            btnStartText.text = "GO"
            btnStartText.setTextColor(if (isSpace) android.graphics.Color.WHITE else "#007AFF".toColorInt())
            btnStartContainer.strokeColor =
                if (isSpace) "#CCFFFFFF".toColorInt() else "#007AFF".toColorInt()
        }
    }

    /**
     * An explicit broadcast aimed at SpeedWidgetProvider with the sync action string; it is sent
     * after each visible change during a test.
     */
    internal fun syncWidget() {
        sendBroadcast(Intent(this, SpeedWidgetProvider::class.java).apply { action = "ACTION_SYNC_SPEED_WIDGET_GLOBAL" })
    }

    /**
     * Relabels every language-dependent view from its current text rather than from stored state.
     */
    private fun updateLanguageUI() {
        val langSwitch = findViewById<TextView>(R.id.tvLangSwitch)
        langSwitch.text = t("English", "中文")
        findViewById<TextView>(R.id.tvTitleText).text = t("快速测速", "Speed Test")
        findViewById<TextView>(R.id.tvDlLabel).text = t("下载", "DL")
        findViewById<TextView>(R.id.tvUlLabel).text = t("上传", "UL")

        // During a test the button keeps its stage and changes only language. The stage is read
        // from whether the label mentions upload in either language.
        if (SpeedTestEngine.isTesting) {
            if (!btnStartText.text.contains("Upload") && !btnStartText.text.contains("上传")) btnStartText.text = t("测试中...", "Testing...")
            else btnStartText.text = t("上传中...", "Uploading...")
        }

        // Only the digits and dots are kept and wrapped again, so a delay of 23 survives the
        // switch in the label for the selected language. A text with no digits, such as the error
        // label, becomes the -- ms placeholder.
        if (tvPing.visibility == View.VISIBLE) {
            val pingVal = tvPing.text.toString().replace("[^0-9.]".toRegex(), "")
            tvPing.text = if (pingVal.isEmpty()) t("延迟: -- ms", "Delay: -- ms") else t("延迟: $pingVal ms", "Delay: $pingVal ms")
        }
        // Hidden server text is not filled here, so a screen with no test yet stays blank.
        if (tvServerNode.visibility == View.VISIBLE) showServerName()
        // Only a generated brand label is rebuilt; user labels and phone names are left as they
        // are.
        routerBrand?.let { tvDevice.text = t("我的 $it 路由器", "My $it Router") }
    }

    /**
     * Plays a staged test: download keyframes, then upload keyframes from DemoManager, eased
     * between frames on a 30 ms tick. A second call while one is running returns at once.
     */
    private fun runDemoSpeedTest() {
        if (isDemoRunning) return
        isDemoRunning = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        tvDownload.text = "0.0"; tvUpload.text = "0.0"
        layoutUpload.visibility = View.GONE;
        cardSpacer.visibility = View.GONE
        updateTestUIState(true)
        glowRingView.startAnim(false)
        waterFillView.reset()

        // Ping and server are fixed demo texts shown from the start; showServerName at the end
        // replaces the server line with the collector's name.
        tvPing.text = if (prefs.isEnglish) "Delay: 8 ms" else "延迟: 8 ms"; tvPing.visibility =
            View.VISIBLE
        tvServerNode.text = if (prefs.isEnglish) "Server: Beijing Internet Server" else "服务器: 北京互联网服务器";
        tvServerNode.visibility = View.VISIBLE

        // Each keyframe segment lasts dlDuration. With 30 ms steps the elapsed time first reaches
        // at least 650 at 660, after 22 ticks, so every segment takes 22 ticks and its last tick
        // lands exactly on the keyframe.
        var dlKeyframes = DemoManager.DL_KEYFRAMES
        var dlFrameIndex = 0
        var dlElapsed = 0L
        val dlDuration = 650L
        val stepInterval = 30L

        val dlRunnable = object : Runnable {
            override fun run() {
                if (!isDemoRunning) return

                dlElapsed += stepInterval
                val rawProgress =
                    (dlElapsed.toDouble() / dlDuration.toDouble()).coerceIn(0.0, 1.0)
                // A segment starts from the previous keyframe, or from 0 for the first one.
                val startVal = if (dlFrameIndex == 0) 0.0 else dlKeyframes[dlFrameIndex - 1]
                val endVal = dlKeyframes[dlFrameIndex]
                // Sine ease-in-out: progress 0 maps to 0, 0.5 to 0.5 and 1 to 1, so values move
                // slowly at both ends of each segment. Example: from 0 to 100 at 330 ms, raw 0.508
                // gives about 51.2.
                val mappedProgress = (kotlin.math.sin(rawProgress * Math.PI - Math.PI / 2) + 1) / 2
                val currentVal = startVal + (endVal - startVal) * mappedProgress

                tvDownload.text = SpeedTestActivity.formatSpeed(currentVal)
                waterFillView.updateSpeed(currentVal, false)

                // After a finished segment the clock resets and the next keyframe becomes the
                // target. Past the last one, the download stage ends and the upload chain starts
                // instead of this runnable posting itself again.
                if (dlElapsed >= dlDuration) {
                    dlElapsed = 0L
                    dlFrameIndex++
                    if (dlFrameIndex >= dlKeyframes.size) {
                        lastDownloadResult = tvDownload.text.toString()
                        layoutUpload.visibility = View.VISIBLE
                        cardSpacer.visibility = View.VISIBLE
                        glowRingView.startAnim(true)
                        waterFillView.reset()
                        btnStartText.text =
                            if (prefs.isEnglish) "Uploading..." else "上传中..."

                        // The upload chain mirrors the download one, reuses dlDuration for its
                        // segments and also feeds the glow ring.
                        var ulKeyframes = DemoManager.UL_KEYFRAMES
                        var ulFrameIndex = 0
                        var ulElapsed = 0L

                        val ulRunnable = object : Runnable {
                            override fun run() {
                                if (!isDemoRunning) return
                                ulElapsed += stepInterval
                                val rawProgressUl =
                                    (ulElapsed.toDouble() / dlDuration.toDouble()).coerceIn(
                                        0.0,
                                        1.0
                                    )
                                val startValUl =
                                    if (ulFrameIndex == 0) 0.0 else ulKeyframes[ulFrameIndex - 1]
                                val endValUl = ulKeyframes[ulFrameIndex]
                                val mappedProgressUl =
                                    (kotlin.math.sin(rawProgressUl * Math.PI - Math.PI / 2) + 1) / 2
                                val currentValUl =
                                    startValUl + (endValUl - startValUl) * mappedProgressUl

                                tvUpload.text = SpeedTestActivity.formatSpeed(currentValUl)
                                waterFillView.updateSpeed(currentValUl, true)
                                glowRingView.updateSpeed(currentValUl, true)

                                // At the last upload keyframe the demo ends: the flag clears, the
                                // keep-screen-on flag is removed and the button returns to GO.
                                // Unlike a real test, nothing is uploaded, hasTested is left
                                // unchanged and no widget sync is sent.
                                if (ulElapsed >= dlDuration) {
                                    ulElapsed = 0L; ulFrameIndex++
                                    if (ulFrameIndex >= ulKeyframes.size) {
                                        lastUploadResult = tvUpload.text.toString()
                                        isDemoRunning = false
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                        updateTestUIState(false)
                                        glowRingView.stopAnim();glowRingView.visibility =
                                            View.INVISIBLE
                                        waterFillView.reset();
                                        showServerName()
                                        return
                                    }
                                }
                                // Posts itself again every 30 ms until the last keyframe; a false
                                // isDemoRunning stops the chain at the next tick.
                                demoHandler.postDelayed(this, stepInterval)
                            }
                        }
                        // The return stops the download runnable from posting itself again once
                        // upload has taken over.
                        demoHandler.postDelayed(ulRunnable, stepInterval); return
                    }
                }
                demoHandler.postDelayed(this, stepInterval)
            }
        }
        // The first tick comes after one step, so the value at time 0 is never drawn.
        demoHandler.postDelayed(dlRunnable, stepInterval)
    }

    /**
     * Wires the glass navigation bar and the legacy nav items to the same two destinations.
     */
    private fun setupNavigation() {
        val glassNavBar = findViewById<GlassNavigationBar>(R.id.glassNavBar)
        glassNavBar?.setCurrentTab(1)
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one, and overridePendingTransition(0, 0) turns off the switch animation.
        glassNavBar?.setTabSelectedListener { tab ->
            when (tab) {
                0 -> {
                    val intent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }

                1 -> {
                    // Already on Speed Test, do nothing
                }

                2 -> {
                    // Management opens only while Wi-Fi is connected, with the gateway address
                    // from GatewayHelper passed as an http URL; otherwise a short toast in the
                    // current language explains why.
                    if (netManager.isWifiConnected()) {
                        val intent = Intent(this, ManagementActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        }
                        val gatewayIp = GatewayHelper.effectiveGatewayIp(this, prefs)
                        Log.i(gatewayLogTag, "[speed.nav.management.glass] url=http://$gatewayIp")
                        intent.putExtra("GATEWAY_URL", "http://$gatewayIp")
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else {
                        Toast.makeText(
                            this,
                            if (prefs.isEnglish) "Remote management only available on WiFi" else "远程管理仅在 WiFi 连接时可用",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Legacy navigation items
        findViewById<LinearLayout>(R.id.nav_monitor)?.setOnClickListener {
            // Legacy items, when the layout has them, mirror tabs 0 and 2 with added haptic
            // feedback; the ?. calls skip them otherwise.
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent =
                Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
            startActivity(intent); overridePendingTransition(0, 0)
        }
        findViewById<LinearLayout>(R.id.nav_management)?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (netManager.isWifiConnected()) {
                val intent = Intent(
                    this,
                    ManagementActivity::class.java
                ).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
                val gatewayIp = GatewayHelper.effectiveGatewayIp(this, prefs)
                Log.i(gatewayLogTag, "[speed.nav.management.legacy] url=http://$gatewayIp")
                intent.putExtra("GATEWAY_URL", "http://$gatewayIp")
                startActivity(intent)
                overridePendingTransition(0, 0)
            } else {
                Toast.makeText(
                    this,
                    if (prefs.isEnglish) "Remote management only available on WiFi" else "远程管理仅在 WiFi 连接时可用",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Process-wide state that outlives any single activity instance. This is how results and the
     * live instance survive recreation; it is lost when the process ends.
     */
    companion object {
        /** 速度展示用的乘数。 */
        private const val SPEED_DISPLAY_BOOST = 1.05

        /**
         * Set true by finishTest and stopTestManually; the demo never sets it.
         */
        internal var hasTested = false
        /** 当前界面；重建后测速回调改由新实例处理 */
        private var current: SpeedTestActivity? = null
        /**
         * These hold display strings, not numbers, so they can be put straight back into the
         * views.
         */
        private var lastDownloadResult = "0.0"
        internal var lastUploadResult = "0.0"
        private var lastPingText = ""
        private var lastServerText = ""

        /**
         * Example: 87.34 gives 87.3, 1234.6 gives 1235, and NaN or a negative value gives 0.0.
         */
        fun formatSpeed(mbps: Double): String {
            if (mbps.isNaN() || mbps < 0) return "0.0"
            return if (mbps >= 1000) String.format("%.0f", mbps)
            else String.format("%.1f", mbps)
        }

        /**
         * 测速结果展示用：乘以 SPEED_DISPLAY_BOOST 后格式化，无效值显示 "0.0"。
         */
        fun boostMbpsForDisplay(raw: Double): String {
            // Invalid input is caught before the multiplication. Example: 95.2 times 1.05 is
            // 99.96, shown as 100.0, and 960 becomes 1008 with no decimals.
            if (raw.isNaN() || raw < 0) return "0.0"
            return formatSpeed(raw * SPEED_DISPLAY_BOOST)
        }

        fun boostMbpsForDisplay(raw: Float): String = boostMbpsForDisplay(raw.toDouble())

        /**
         * Text that does not parse as a number is returned unchanged, so labels pass through as
         * they are.
         */
        fun boostMbpsForDisplay(raw: String): String =
            raw.toDoubleOrNull()?.let(::boostMbpsForDisplay) ?: raw
    }
}
