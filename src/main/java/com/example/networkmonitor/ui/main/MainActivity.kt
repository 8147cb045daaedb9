/*
 * Runs the home screen of a two-target ping monitor. It fills the inputs from saved settings and
 * the live network, starts and stops PingEngine alongside a foreground service, and redraws
 * counters, status, the latency curve and outage figures. onCreate defers all setup to
 * onPrivacyAccepted until the privacy dialog is accepted. While monitoring, mainHandler drives a
 * one-second UI tick and a ten-second realtime upload tagged with a per-round ID. Stopping sends a
 * final snapshot and writes one history record per round, and loop mode restarts the engine with
 * the same targets after each auto-finished round. A router status card fetches on a worker
 * thread, is cached per gateway and can auto-refresh every 30 seconds.
 */
package com.example.networkmonitor.ui.main

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.core.PingStats
import com.example.networkmonitor.network.AppUpdateClient
import com.example.networkmonitor.network.DeviceConfigClient
import com.example.networkmonitor.network.NetworkInfoCollector
import com.example.networkmonitor.network.NetworkStateManager
import com.example.networkmonitor.network.NetworkUploader
import com.example.networkmonitor.service.PingForegroundService
import com.example.networkmonitor.ui.BaseActivity
import com.example.networkmonitor.ui.management.ManagementActivity
import com.example.networkmonitor.ui.settings.SettingsActivity
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.example.networkmonitor.ui.view.GlassNavigationBar
import com.example.networkmonitor.ui.view.PingCurveView
import com.example.networkmonitor.utils.AdvStatusReporter
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.CpeData
import com.example.networkmonitor.utils.CpeStatusManager
import com.example.networkmonitor.utils.DebugLogger
import com.example.networkmonitor.utils.DeviceUtil
import com.example.networkmonitor.utils.ExportHelper
import com.example.networkmonitor.utils.GatewayHelper
import com.example.networkmonitor.utils.HistoryStore
import com.example.networkmonitor.utils.PreferenceHelper
import com.example.networkmonitor.utils.ScreenshotData
import com.example.networkmonitor.utils.ScreenshotHelper
import com.example.networkmonitor.utils.t
import com.example.networkmonitor.widget.PingWidgetProvider
import com.google.android.material.card.MaterialCardView
import com.jalnono.networkmonitor.android.R
import java.net.InetAddress
import java.util.Calendar
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Most fields are read and written on the main thread. lastSsid and currentGatewayIp are an
 * exception: they are also written from the worker thread started in updateNetworkEnvDisplay.
 */
class MainActivity : BaseActivity() {
    /**
     * prefs and netManager are lateinit and are assigned in onCreate before onPrivacyAccepted can
     * run, so every later callback may use them. Reading either one before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: PreferenceHelper
    /**
     * Shared log tag for the three places that log gateway resolution: the glass tab bar, the
     * legacy nav icon and the Wi-Fi branch of updateNetworkEnvDisplay. Filtering on it shows how
     * the gateway field was chosen.
     */
    private val gatewayLogTag = "NetMonGateway"
    private lateinit var netManager: NetworkStateManager
    /**
     * Every periodic or delayed task in this activity is posted here: the UI tick, the realtime
     * uploads, the CPE refresh and clock, the shake steps and the loop restart. onDestroy drops
     * them all at once with removeCallbacksAndMessages(null).
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 传给测速页的网络类型
    private var currentNetTypeForSpeedTest = "DEFAULT"
    // 提示音合成器
    private var toneGen: ToneGenerator? = try {
        // Plays on the notification stream at volume 100. If construction throws, toneGen stays
        // null and every later startTone call is skipped through the safe call.
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
    } catch (e: Exception) {
        null
    }

    // 上一次的 WiFi 名称，用于判断是否切换了网络
    private var lastSsid = ""

    // 初次打开未 PING 时计数显示为灰色
    private var isFirstLaunch = true

    // 监测界面锁定状态
    private var isMonitorLocked = false

    // 双击脉冲图标检测
    private var lastPulseTap = 0L

    // 自动识别的路由器品牌（有用户备注时为 null）
    private var autoRouterBrand: String? = null
    private var currentGatewayIp: String? = null

    // 断网统计
    private var outageCount = 0
    /**
     * Epoch milliseconds of the latest outage reported through PingEngine.onDeadConfirmed. A value
     * of 0 means none yet; it hides the last-outage label and leaves the outage text out of
     * screenshots.
     */
    private var lastDeadTime = 0L
    /**
     * Outage times in whole seconds (ts / 1000), one entry per confirmed outage. The list is
     * copied before each upload because the upload runs on another thread. Only startMonitoring
     * clears it, so loop rounds keep adding to the same list and count.
     */
    private val outageEvents = ArrayList<Long>()

    // 同意隐私政策后的初始化
    private fun onPrivacyAccepted() {
        // Both managers are initialised before the feature flags are read on the next lines and
        // before initUI queries them for the router card and other advanced controls.
        AdvancedFeaturesManager.init(this)
        CpeStatusManager.init(this)
        // These are the baselines for onResume's change check. If they were left at false, the
        // first resume after acceptance would see a change whenever either flag is on and would
        // reset the router card.
        lastDemoModeEnabled = AdvancedFeaturesManager.isDemoMode()
        lastRouterStatusCardEnabled = AdvancedFeaturesManager.isCpeCardEnabled()
        DeviceUtil.checkAndRequestPermissions(this)
        // The order matters. initUI wires the listeners, loadPrefs then puts the stored values
        // into the inputs, and updateNetworkEnvDisplay below can overwrite them with per-network
        // values. The last writer decides what the user sees.
        initUI()
        loadPrefs()
        // Only schedules work: the report, the remote config and the update check start five
        // seconds later on a worker thread.
        startupReport()

        // 注册网络状态变化监听器（WiFi ↔ 蜂窝）
        netManager.registerNetworkCallback {
            // The callback is re-posted to mainHandler, so NetworkInfoCollector.onNetworkChanged
            // and the view updates run on the main thread whatever thread invokes it.
            mainHandler.post {
                NetworkInfoCollector.onNetworkChanged(applicationContext)
                updateNetworkEnvDisplay()
            }
        }

        // The first render of the network card does not wait for a connectivity change.
        updateNetworkEnvDisplay()

        // Runs when a finite round ends by itself. In loop mode the round is uploaded and a new
        // one starts. Otherwise stopMonitoring(true) runs, which passes its not-monitoring guard
        // and plays the finish tone.
        PingEngine.onAutoFinish = {
            mainHandler.post {
                // The flag is read when the posted block runs, so a loop stopped between the
                // engine's callback and this post ends normally instead of restarting.
                if (isLoopMonitoring) {
                    uploadCycleAndRestart()
                } else {
                    stopMonitoring(true)
                }
            }
        }
    }

    /**
     * Set only by the long-press confirm dialog before startMonitoring, and cleared by
     * stopMonitoring. While true, the action button and status text show the round number.
     */
    private var isLoopMonitoring = false
    /**
     * Starts at 1 with the first round and is increased in uploadCycleAndRestart before the next
     * round starts, so the second round is labelled Round 2.
     */
    private var loopCycleCount = 0
    /**
     * The resolved target 1 captured after host resolution in the first round; every later loop
     * round pings it unchanged.
     */
    private var loopIp1 = ""
    /**
     * The resolved target 2 for loop rounds, captured in the same place as loopIp1.
     */
    private var loopIp2 = ""
    /**
     * What the user typed for target 2, restored as PingEngine.displayTarget2 each round so the
     * card can show the name next to the resolved address.
     */
    private var loopRawIp2 = ""
    /**
     * Per-target ping count fixed for the whole loop. It is also the limit reported in realtime
     * snapshots and history while looping.
     */
    private var loopLimit = 0

    // =====================================================================
    // 实时上传：每轮监测分配一个固定的轮次 ID，每 10 秒上传一次快照
    // =====================================================================
    private var currentPingRoundId: String = ""
    /**
     * Round ID that already has a history record. sendRealtimeUpload compares against it so a
     * round is written to history at most once, however many final snapshots it gets.
     */
    private var lastHistoryPingRound: String = ""

    // 启动后第一次上传延迟，让 PING 先累积几个样本
    private val realtimeFirstPostRunnable = Runnable {
        // isMonitoring is checked again because the round may have ended during the 2.5-second
        // delay. Both stop paths also remove this runnable.
        if (PingEngine.isMonitoring) sendRealtimeUpload(0)
    }

    /**
     * A self-rescheduling chain: each run uploads and queues the next run 10 seconds later, but
     * only while the engine is monitoring.
     */
    private val realtimeUploadRunnable = object : Runnable {
        override fun run() {
            // Once isMonitoring is false the chain ends without posting again. The stop paths
            // still remove any queued run so no stray upload can reach the next round.
            if (PingEngine.isMonitoring) {
                sendRealtimeUpload(0)
                mainHandler.postDelayed(this, 10_000)
            }
        }
    }

    // 上传当前轮次的实时快照，不重置监测计数
    // snapshotFinal: 0 = 监测进行中，1 = 监测最终结束
    private fun sendRealtimeUpload(snapshotFinal: Int) {
        // The round ID is read once at call time, so the background upload and the history check
        // both use the round that was current when this was called. A blank ID means no round has
        // started since launch, and nothing is sent or recorded.
        val rid = currentPingRoundId
        if (rid.isBlank()) return

        // Loss is lost divided by sent, and the average is total divided by count. Each is guarded
        // so a target with nothing sent or no replies gives 0.0 instead of NaN. Example: 200 sent
        // and 3 lost gives 1.5%; a total of 840.0 over 42 replies gives 20.0 ms.
        val dlossPct1 = if (PingEngine.ip1Data.sent > 0) (PingEngine.ip1Data.lost.toDouble() / PingEngine.ip1Data.sent) * 100 else 0.0
        val avg1 = if (PingEngine.ip1Data.count > 0) (PingEngine.ip1Data.total / PingEngine.ip1Data.count) else 0.0
        val dlossPct2 = if (PingEngine.ip2Data.sent > 0) (PingEngine.ip2Data.lost.toDouble() / PingEngine.ip2Data.sent) * 100 else 0.0
        val avg2 = if (PingEngine.ip2Data.count > 0) (PingEngine.ip2Data.total / PingEngine.ip2Data.count) else 0.0

        // Each display string holds target 1 then target 2, separated by a newline. packetStr
        // pairs are sent / lost, for example "120 / 0\n120 / 2".
        val ipStr = "${PingEngine.resolvedIp1}\n${PingEngine.resolvedIp2}"
        val packetStr = "${PingEngine.ip1Data.sent} / ${PingEngine.ip1Data.lost}\n${PingEngine.ip2Data.sent} / ${PingEngine.ip2Data.lost}"
        val dlossStr = "%.1f%%".format(dlossPct1) + "\n" + "%.1f%%".format(dlossPct2)
        val delayStr = "%.1f".format(avg1) + " ms\n" + "%.1f".format(avg2) + " ms"

        // 直接从 UI 取值
        val dev = try { findViewById<EditText>(R.id.etDeviceName).text.toString() } catch (_: Exception) { prefs.deviceName }
        // The detail and environment texts are uploaded exactly as shown, including any localized
        // prefix. A failed lookup gives an empty string.
        val detailStr = try { findViewById<TextView>(R.id.tvNetDetail).text.toString() } catch (_: Exception) { "" }
        val envStr = try { findViewById<TextView>(R.id.tvNetEnv).text.toString() } catch (_: Exception) { "" }

        // DeviceUtil.getAboutPhoneName is computed on the main thread before the worker starts.
        val modelStr = DeviceUtil.getAboutPhoneName(this)
        // A null versionName becomes "Unknown", while an exception from the package lookup becomes
        // "v1.0".
        val appVersionStr = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "Unknown" } catch (_: Exception) { "v1.0" }

        // 循环监测时用本轮固定上限；已发送/丢失 = 两个目标之和
        val limitNow = if (isLoopMonitoring) loopLimit else (prefs.count.toIntOrNull() ?: 0)
        // Sent and lost add both targets, while limitNow is the per-target count as typed (0 for
        // unlimited). Example: 100 pings to each target with 2 losses in total reports sent 200
        // and lost 2 against a limit of 100.
        val sentNow = PingEngine.ip1Data.sent + PingEngine.ip2Data.sent
        val lostNow = PingEngine.ip1Data.lost + PingEngine.ip2Data.lost

        // The sample lists are taken here on the main thread, so the worker below only receives
        // finished lists and never reads the PingEngine buffers itself.
        val samplesIp1 = PingEngine.sampleBuffer1.finish()
        val samplesIp2 = PingEngine.sampleBuffer2.finish()

        // 在主线程复制事件列表，再交给子线程使用
        val evSnap = ArrayList(outageEvents)
        // Copying the list and the count freezes the outage figures for this snapshot; outages
        // confirmed while the upload is in flight go into the next snapshot.
        val outSnap = outageCount
        // Elapsed seconds since PingEngine.startRealTime on the elapsedRealtime clock, so changes
        // to the wall clock do not affect it. It is 0 when the engine has no start time. Example:
        // 125 400 ms elapsed gives 125.
        val durSecs = if (PingEngine.startRealTime > 0) (SystemClock.elapsedRealtime() - PingEngine.startRealTime) / 1000 else 0L

        // The local IP, BSSID and location lookups and the network upload run on a fresh thread so
        // the main thread is not blocked. Apart from prefs.getClientUuid(), the worker only uses
        // values built above.
        Thread {
            val localIP = NetworkInfoCollector.getLocalIpAddress(applicationContext)
            val bssid = NetworkInfoCollector.getBSSID(applicationContext)
            val loc = NetworkInfoCollector.getSimpleLocation()
            NetworkUploader.uploadPingRealtimeSnapshot(
                prefs.getClientUuid(), dev, modelStr, localIP, loc, bssid,
                ipStr, packetStr, dlossStr, delayStr, detailStr, envStr, appVersionStr,
                rid, snapshotFinal, limitNow, sentNow, lostNow,
                samplesIp1, samplesIp2, outSnap, evSnap, durSecs
            )
        }.start()

        // 监测结束时写入历史记录（每轮只写一次，按轮次 ID 去重）
        if (snapshotFinal == 1 && rid != lastHistoryPingRound) {
            // The round is marked before the record is built, so any later final call with the
            // same rid skips straight past this block.
            lastHistoryPingRound = rid
            // History stores "--" when a target got no replies. The upload strings above show "0.0
            // ms" in that case instead.
            val avg1Hist = if (PingEngine.ip1Data.count > 0) "%.1f ms".format(avg1) else "--"
            val avg2Hist = if (PingEngine.ip2Data.count > 0) "%.1f ms".format(avg2) else "--"
            // The record uses wall-clock time, the shown environment text, the per-target limit,
            // both targets' counters and samples, the current SSID and the typed device name. It
            // is written on the main thread.
            HistoryStore.addPing(
                this,
                HistoryStore.PingRecord(
                    System.currentTimeMillis(),
                    envStr,
                    limitNow,
                    PingEngine.resolvedIp1,
                    PingEngine.ip1Data.sent,
                    PingEngine.ip1Data.lost,
                    avg1Hist,
                    PingEngine.resolvedIp2,
                    PingEngine.ip2Data.sent,
                    PingEngine.ip2Data.lost,
                    avg2Hist,
                    PingEngine.sampleBuffer1.finish(),
                    PingEngine.sampleBuffer2.finish(),
                    netManager.getCurrentSsid(),
                    findViewById<EditText>(R.id.etDeviceName)?.text?.toString() ?: ""
                )
            )
        }
    }

    // 每秒刷新一次 UI
    private val uiUpdateRunnable = object : Runnable {
        // The runnable ticks every second even when idle, but refreshes only while monitoring.
        // onPause removes it and onResume removes and re-posts it, so at most one chain exists at
        // a time.
        override fun run() {
            if (PingEngine.isMonitoring) {
                refreshUI()
                refreshStatusDisplay()
                refreshLiveCurve()
            }
            // The repost is outside the if, so the tick keeps waiting for the next round instead
            // of ending when monitoring stops.
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * 刷新实时延迟曲线卡：折线与其下的数值标签共用同一份快照。
     * 曲线功能关闭或两侧 buffer 均为空时整卡隐藏。
     */
    private fun refreshLiveCurve() {
        // Leaving early when the card is missing lets this run from the tick, the per-sample
        // callback, onResume and stopMonitoring without checks at each caller.
        val card = findViewById<View>(R.id.cardLiveCurve) ?: return
        if (!AdvancedFeaturesManager.isPingCurveEnabled()) {
            card.visibility = View.GONE
            return
        }
        // Both snapshots are taken once and used for the curve and for its labels, so the drawn
        // line and the numbers below it always agree.
        val snap1 = PingEngine.sampleBuffer1.realtimeSnapshot()
        val snap2 = PingEngine.sampleBuffer2.realtimeSnapshot()
        if (snap1.isEmpty() && snap2.isEmpty()) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        // 取两侧 buffer 最近样本时间的较大值作为右端时间；尚无样本时用当前时间
        val lastSampleAt = maxOf(
            PingEngine.sampleBuffer1.lastSampleAtMs,
            PingEngine.sampleBuffer2.lastSampleAtMs
        )
        // The right edge passed to the curve is the newest sample time from either buffer. The
        // clock is used only when both buffers report 0.
        val nowEpochMs = if (lastSampleAt > 0L) lastSampleAt else System.currentTimeMillis()
        // Zoom is fixed at 1.0 for the live view.
        val zoomFactor = 1.0
        findViewById<PingCurveView>(R.id.liveCurveView)
            ?.setData(snap1, snap2, zoomFactor, nowEpochMs)
        // Target 1 is labelled in blue and target 2 in green, using the last element of each
        // snapshot.
        bindCurveLatest(R.id.tvCurveValue1, snap1.lastOrNull(), 0xFF0A84FF.toInt())
        bindCurveLatest(R.id.tvCurveValue2, snap2.lastOrNull(), 0xFF34C759.toInt())
    }

    /** 数值标签：最近一次延迟(ms)；无值或超时(负值)显示红色 "--"。 */
    private fun bindCurveLatest(viewId: Int, latest: Double?, color: Int) {
        // A missing view makes this a no-op, as with the other optional views here.
        val tv = findViewById<TextView>(viewId) ?: return
        when {
            // A null or negative sample marks a missing or timed-out reply and is shown as a red
            // "--".
            latest == null || latest < 0 -> {
                tv.text = "--"
                tv.setTextColor(0xFFFF453A.toInt())
            }
            else -> {
                // Otherwise the value is rounded to whole milliseconds, so 23.6 becomes "24 ms".
                tv.text = "${latest.roundToInt()} ms"
                tv.setTextColor(color)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The city lookup starts before the layout is even inflated. startupReport later polls
        // getSimpleLocation for up to 15 seconds waiting for it.
        NetworkInfoCollector.fetchCityInfo()
        setContentView(R.layout.activity_main)
        // Both helpers are created before the privacy check reads prefs and before
        // onPrivacyAccepted registers the network callback through netManager.
        prefs = PreferenceHelper(this)
        netManager = NetworkStateManager(this)

        // The window colours and the bottom scrim do not depend on privacy acceptance, so they are
        // applied before the check.
        setupWindow()
        setupBottomFadeScrim()

        // 未同意隐私政策时先弹窗，同意后再初始化
        if (!prefs.privacyAccepted) {
            // Without acceptance, onCreate returns here with no listeners, no network callback and
            // no uploads. All of that appears only when the dialog calls onPrivacyAccepted.
            MainDialogHelper.showPrivacyPolicyDialog(this, prefs) { onPrivacyAccepted() }
            return
        }

        onPrivacyAccepted()
    }

    // 上次记录的演示模式与路由器卡开关状态，onResume 时比较是否变化
    private var lastDemoModeEnabled: Boolean = false
    private var lastRouterStatusCardEnabled: Boolean = false

    override fun onResume() {
        super.onResume()
        // The flags are compared with the values stored at the last resume or at privacy
        // acceptance; only an actual change resets the router card.
        val newDemo = AdvancedFeaturesManager.isDemoMode()
        val newRouter = AdvancedFeaturesManager.isCpeCardEnabled()
        val changed = (lastDemoModeEnabled != newDemo) || (lastRouterStatusCardEnabled != newRouter)
        // Activities opened from the tab bar use REORDER_TO_FRONT, so the home tab is selected
        // again here when this activity returns to the front.
        findViewById<GlassNavigationBar>(R.id.glassNavBar)?.setCurrentTab(0)
        // The network card, the texts in the current language and the card style are applied again
        // on every resume, picking up any preference or connectivity change made while paused.
        updateNetworkEnvDisplay(); updateLanguageUI(); applyCardStyle()
        refreshLiveCurve()
        // Removing before posting keeps a single one-second tick even if onResume runs twice
        // without onPause in between.
        mainHandler.removeCallbacks(uiUpdateRunnable); mainHandler.post(uiUpdateRunnable)
        if (changed) {
            // 任一开关变化时重置路由器卡
            resetCpeCard()
        }
        updateScreenshotButtonVisibility()
        // This runs after a possible reset, so a changed flag starts the card from scratch: from
        // the cache or from a delayed fetch.
        updateCpeCardVisibility()
        // onPause stopped both timers, and they restart only if data was already loaded. A fresh
        // fetch starts them itself on success.
        if (AdvancedFeaturesManager.isCpeAutoRefresh() && cpeDataLoaded) startCpeAutoRefresh()
        if (cpeDataLoaded) startCpeClock()
        // The baselines are updated after the comparison and the reset above have used the old
        // values.
        lastDemoModeEnabled = newDemo; lastRouterStatusCardEnabled = newRouter
        val btnExport = findViewById<Button>(R.id.btnExport)
        // 所有路径均隐藏导出按钮
        if (PingEngine.isMonitoring) {
            toggleInputs(false); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); btnExport.visibility = View.GONE
        } else {
            toggleInputs(true); window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); btnExport.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // Only UI timers stop here. The realtime upload runnables are not removed, so snapshots
        // keep going out while the activity is in the background.
        mainHandler.removeCallbacks(uiUpdateRunnable)
        stopCpeAutoRefresh()
        stopCpeClock()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the engine callbacks stops PingEngine from calling into a destroyed activity
        // through these lambdas.
        PingEngine.onAutoFinish = null
        PingEngine.onDeadConfirmed = null
        // Drops every pending runnable at once, including the upload chains, the CPE timers and
        // any delayed loop restart.
        mainHandler.removeCallbacksAndMessages(null)
        netManager.unregisterNetworkCallback()
        try {
            // release() is wrapped because a failure during teardown should not interrupt
            // onDestroy; the field is then nulled so later startTone calls are skipped.
            toneGen?.release()
        } catch (_: Exception) {
        }
        toneGen = null
    }

    private fun setupBottomFadeScrim() {
        val scrim = findViewById<View>(R.id.bottomFadeScrim) ?: return
        val bgColor = ContextCompat.getColor(this, R.color.color_page_bg)
        // Masking with 0x00FFFFFF keeps the RGB and sets alpha to 0. The gradient therefore fades
        // from the opaque page colour at the bottom to the same colour fully transparent at the
        // top. Example: 0xFFF2F2F7 gives 0x00F2F2F7.
        val transparentColor = bgColor and 0x00FFFFFF
        scrim.background = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(bgColor, transparentColor)
        )
    }

    private fun setupWindow() {
        // Night mode is read from the uiMode mask, not from a preference, so it follows the system
        // theme.
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(window, window.decorView).let { c ->
            window.statusBarColor = if (isDark) Color.parseColor("#1C1C1E") else Color.WHITE
            // The navigation bar is transparent so the bottom scrim shows through.
            window.navigationBarColor = Color.TRANSPARENT

            // 关闭导航栏的对比度遮罩，保持透明
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later the system may draw a translucent contrast scrim behind the
                // navigation bar. Turning it off keeps the bar fully transparent.
                window.isNavigationBarContrastEnforced = false
            }

            // Light-appearance status bar icons are dark, which suits the white bar in light mode.
            // Dark mode gets light icons on the dark bar.
            c.isAppearanceLightStatusBars = !isDark
        }
    }

    private fun initUI() {
        val etName = findViewById<EditText>(R.id.etDeviceName)
        etName.textSize = 15f
        etName.typeface = Typeface.DEFAULT_BOLD
        // Card styling depends on the new-UI flag, which is already initialised when initUI runs
        // from onPrivacyAccepted.
        applyCardStyle()

        // 首页右上角 ⓘ 打开设置页
        findViewById<ImageView>(R.id.ivInfo)?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, SettingsActivity::class.java)
            // The update state found by startupReport is passed to the settings screen as extras
            // before it is cleared below.
            intent.putExtra(SettingsActivity.EXTRA_HAS_UPDATE, hasUpdateAvailable)
            intent.putExtra(SettingsActivity.EXTRA_LATEST_VERSION, latestVersionAvailable)
            startActivity(intent)
            // 已读清零：下一轮检查决定是否重新出现
            hasUpdateAvailable = false
            latestVersionAvailable = ""
            findViewById<View>(R.id.ivUpdateBadge)?.visibility = View.GONE
        }

        // 截图按钮（高级功能）
        findViewById<ImageButton>(R.id.btnScreenshot)?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val ibShot = v as ImageButton
            // The button stays disabled until captureSnapshot reports back, so a second capture
            // cannot start while one is running.
            ibShot.isEnabled = false
            val data = buildScreenshotData()
            ScreenshotHelper.captureSnapshot(this, data) { path ->
                ibShot.isEnabled = true
                // A null path means the capture failed; any non-null path is treated as saved.
                if (path != null) {
                    // 成功：图标变绿，2 秒后恢复
                    ibShot.setColorFilter(Color.parseColor("#34C759"))
                    Toast.makeText(this, t("截图已保存到相册", "Screenshot saved"), Toast.LENGTH_SHORT).show()
                    mainHandler.postDelayed({
                        ibShot.clearColorFilter()
                    }, 2000)
                } else {
                    // 失败：图标变红，1.5 秒后恢复
                    ibShot.setColorFilter(Color.parseColor("#FF3B30"))
                    Toast.makeText(this, t("截图失败", "Screenshot failed"), Toast.LENGTH_SHORT).show()
                    mainHandler.postDelayed({ ibShot.clearColorFilter() }, 1500)
                }
            }
        }

        // 脉冲图标双击锁定监测UI（仅监测中可用）
        findViewById<ImageView>(R.id.ivPulseIcon)?.setOnClickListener { v ->
            if (!PingEngine.isMonitoring) return@setOnClickListener
            // Two taps less than 500 ms apart toggle the lock. Example: taps at 1000 and 1400 ms
            // toggle it, while taps at 1000 and 1600 ms only record the second one.
            val now = System.currentTimeMillis()
            if (now - lastPulseTap < 500) {
                // Resetting to 0 makes a third quick tap start a new pair instead of toggling back
                // at once.
                lastPulseTap = 0
                setMonitorLocked(!isMonitorLocked)
            } else lastPulseTap = now
        }

        // 路由器卡片刷新按钮（点按手动刷新）
        val btnCpeRefresh = findViewById<ImageButton>(R.id.btnCpeRefresh)
        // A tap fetches at once, whatever the auto-refresh mode; fetchAndBindCpeData drops the tap
        // if a request is already running.
        btnCpeRefresh?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            fetchAndBindCpeData()
        }
        // 长按切换自动/手动刷新
        btnCpeRefresh?.setOnLongClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // The mode is saved through AdvancedFeaturesManager, so the auto-refresh timer and the
            // footer label read the new value.
            val newMode = !AdvancedFeaturesManager.isCpeAutoRefresh()
            AdvancedFeaturesManager.setCpeAutoRefresh(newMode)
            AdvStatusReporter.report(this)
            updateCpeFooterUI()
            // Turning auto mode on schedules the first refresh 30 seconds from now rather than
            // fetching immediately.
            if (newMode) startCpeAutoRefresh() else stopCpeAutoRefresh()
            val msg = if (newMode) t("已切换为自动刷新","Auto refresh ON") else t("已切换为手动刷新","Manual refresh")
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }
        // Decides at once whether the router card shows cached data, waits for a delayed fetch or
        // stays hidden.
        updateCpeCardVisibility()

        // 开始/停止监测按钮
        findViewById<Button>(R.id.btnAction).setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Stopping needs confirmation in a dialog, while starting happens straight away.
            if (PingEngine.isMonitoring) MainDialogHelper.showStopConfirmDialog(
                this,
                prefs.isEnglish
            ) { stopMonitoring(false) } else startMonitoring()
        }

        // 长按按钮：循环监测（仅在PING次数有限时允许）
        findViewById<Button>(R.id.btnAction).setOnLongClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // A long press while monitoring does nothing but still returns true, so it never falls
            // through to the click handler.
            if (!PingEngine.isMonitoring) {
                // Text that is not a number counts as 0 here, so it is refused just like an
                // explicit 0.
                val curLimit = findViewById<EditText>(R.id.etTotalCount).text.toString().toIntOrNull() ?: 0
                if (curLimit == 0) {
                    Toast.makeText(
                        this,
                        t(
                            "循环监测需设置有限次数（不能为 0）",
                            "Loop monitoring requires a finite PING count (cannot be 0)"
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    MainDialogHelper.showLoopConfirmDialog(this, prefs.isEnglish) {
                        // The loop flag and the first round number are set before startMonitoring,
                        // so its thread captures the loop targets after resolution.
                        isLoopMonitoring = true
                        loopCycleCount = 1
                        startMonitoring()
                    }
                }
            }
            true
        }

        // 语言切换
        findViewById<TextView>(R.id.tvLangSwitch).setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Toggling the preference and calling updateLanguageUI redraws every localized label,
            // the button and the network card.
            prefs.isEnglish = !prefs.isEnglish; updateLanguageUI()
        }

        // 导出按钮
        val btnExport = findViewById<Button>(R.id.btnExport)
        // The button is hidden here, in onResume and in startMonitoring. Its click handler exports
        // target 2's address, log and counters.
        btnExport.visibility = View.GONE
        btnExport.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            ExportHelper.exportPingReport(
                this,
                findViewById<EditText>(R.id.etDeviceName).text.toString(),
                findViewById<TextView>(R.id.tvNetEnv).text.toString(),
                findViewById<TextView>(R.id.tvNetDetail).text.toString(),
                findViewById<TextView>(R.id.tvTimer).text.toString(),
                PingEngine.resolvedIp2,
                PingEngine.detailedIp2Log,
                PingEngine.ip2Data
            )
        }

        // 玻璃拟态底部导航条：0 = 主页，1 = 测速，2 = 路由器管理
        val navBar = findViewById<GlassNavigationBar>(R.id.glassNavBar)
        // Reselects the home tab when the bar is set up.
        navBar?.setCurrentTab(0)
        navBar?.setTabSelectedListener { index ->
            when (index) {
                1 -> {
                    val intent = Intent(this, SpeedTestActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    // The environment text has its connected prefix removed in either language.
                    // Example: "Connected: WiFi (Home)" becomes "WiFi (Home)". Demo mode passes a
                    // fixed value instead.
                    val envStr = if (AdvancedFeaturesManager.isDemoMode()) "WiFi (Acme_Ultra_5G)"
                        else findViewById<TextView>(R.id.tvNetEnv).text.toString().replace("当前已连接: ", "").replace("Connected: ", "").trim()
                    intent.putExtra("EXTRA_NET_TYPE", currentNetTypeForSpeedTest)
                    intent.putExtra("EXTRA_DEVICE_NAME", findViewById<EditText>(R.id.etDeviceName).text.toString())
                    // The brand is null when the device name came from a saved note, so the speed
                    // test receives no brand in that case.
                    intent.putExtra("EXTRA_ROUTER_BRAND", autoRouterBrand)
                    intent.putExtra("EXTRA_NET_ENV", envStr)
                    startActivity(intent)
                    // Passing 0 for both animations removes the transition, so switching tabs
                    // happens instantly.
                    overridePendingTransition(0, 0)
                }
                2 -> {
                    // 路由器管理仅在 WiFi 下可用
                    if (netManager.isWifiConnected()) {
                        val intent = Intent(this, ManagementActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        // The URL uses the effective gateway, which may be an upstream override
                        // from prefs, not necessarily the DHCP gateway.
                        val gatewayIp = GatewayHelper.effectiveGatewayIp(this, prefs)
                        Log.i(gatewayLogTag, "[main.nav.management.glass] url=http://$gatewayIp")
                        intent.putExtra("GATEWAY_URL", "http://$gatewayIp")
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else {
                        val hint = if (prefs.isEnglish) "Remote management only available on WiFi" else "远程管理仅在 Wi-Fi 连接时可用"
                        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
                    }
                }
                // index 0 = 主页，不跳转
            }
        }

        // 底部测速 / 管理图标
        findViewById<View>(R.id.nav_speed).setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // The legacy bottom icons repeat the tab bar's speed test and management actions with
            // the same extras.
            val intent = Intent(this, SpeedTestActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            val envStr = if (AdvancedFeaturesManager.isDemoMode()) "WiFi (Acme_Ultra_5G)"
                else findViewById<TextView>(R.id.tvNetEnv).text.toString().replace("当前已连接: ", "").replace("Connected: ", "").trim()
            // 将网络类别和设备名称作为初始值传递
            intent.putExtra("EXTRA_NET_TYPE", currentNetTypeForSpeedTest)
            intent.putExtra("EXTRA_DEVICE_NAME", findViewById<EditText>(R.id.etDeviceName).text.toString())
            intent.putExtra("EXTRA_ROUTER_BRAND", autoRouterBrand)
            intent.putExtra("EXTRA_NET_ENV", envStr)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.nav_management).setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Same Wi-Fi-only rule as the glass tab bar.
            if (netManager.isWifiConnected()) {
                val intent =
                    Intent(this, ManagementActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                val gatewayIp = GatewayHelper.effectiveGatewayIp(this, prefs)
                // The legacy path logs under its own label so logs show which control opened
                // management.
                Log.i(gatewayLogTag, "[main.nav.management.legacy] url=http://$gatewayIp")
                intent.putExtra("GATEWAY_URL", "http://$gatewayIp")
                startActivity(intent)
                overridePendingTransition(0, 0)
            } else {
                val hint =
                    if (prefs.isEnglish) "Remote management only available on WiFi" else "远程管理仅在 Wi-Fi 连接时可用"
                Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadPrefs() {
        // These values are only defaults. A later updateNetworkEnvDisplay may replace the name,
        // the gateway and target 2 with per-network values.
        findViewById<EditText>(R.id.etDeviceName).setText(prefs.deviceName)
        findViewById<EditText>(R.id.etGatewayIp).setText(prefs.ip1)
        // 没有保存过地址2时按设备国家给默认值
        if (prefs.ip2 == null) {
            // Only a null stored value triggers the country default. Any stored value, even a
            // blank one saved by startMonitoring, goes into the field as it is.
            val isCN = DeviceUtil.getDeviceCountryCode(this) == "CN"
            findViewById<EditText>(R.id.etExternalIp).setText(if (isCN) "baidu.com" else "google.com")
        } else {
            findViewById<EditText>(R.id.etExternalIp).setText(prefs.ip2)
        }
        // The count is stored and shown as text; it is parsed only when monitoring starts.
        findViewById<EditText>(R.id.etTotalCount).setText(prefs.count)
    }

    // 检查到的最新版本号
    private var latestVersionAvailable: String = ""

    // 本次会话已知有新版本：点 ⓘ 进入设置后清零
    private var hasUpdateAvailable = false

    private fun startupReport() {
        // 延迟 5 秒后上报
        mainHandler.postDelayed({
            Thread {
                try {
                    // 城市信息还没拿到时再拉取一次
                    if (NetworkInfoCollector.getSimpleLocation() == "Unknown Loc") {
                        NetworkInfoCollector.fetchCityInfo()
                    }

                    // 最多再等 15 秒拿城市信息
                    var waitTimes = 0
                    // The worker polls once a second, at most 15 times, so the report waits about
                    // 15 seconds at worst. After that it sends whatever location is known.
                    while (NetworkInfoCollector.getSimpleLocation() == "Unknown Loc" && waitTimes < 15) {
                        Thread.sleep(1000)
                        waitTimes++
                    }

                    // Model, local IP and BSSID are read on the worker because they may query
                    // system services. Only the view reads are moved to the UI thread.
                    val modelStr = DeviceUtil.getAboutPhoneName(applicationContext)
                    val localIP = NetworkInfoCollector.getLocalIpAddress(applicationContext)
                    val bssid = NetworkInfoCollector.getBSSID(applicationContext)
                    // Text is taken from the views on the UI thread, and the upload is started
                    // from there with those values.
                    runOnUiThread {
                        val loc = NetworkInfoCollector.getSimpleLocation()
                        val env = findViewById<TextView>(R.id.tvNetEnv)?.text?.toString() ?: "N/A"
                        val detail = findViewById<TextView>(R.id.tvNetDetail)?.text?.toString() ?: ""
                        val dev = findViewById<EditText>(R.id.etDeviceName)?.text?.toString() ?: modelStr
                        // Uses the same version fallbacks as sendRealtimeUpload: null gives
                        // "Unknown", an exception gives "v1.0".
                        val appVersionNow = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "Unknown" } catch (_: Exception) { "v1.0" }
                        NetworkUploader.uploadStartup(
                            prefs.getClientUuid(), dev, modelStr, localIP, loc, bssid, env,
                            detail, appVersionNow
                        )

                        // 拉取并应用设备级远程配置
                        DeviceConfigClient.fetchAndApply(this)

                        // 启动时检查版本更新
                        val currentAppVersion = appVersionNow.removePrefix("v").removePrefix("V").trim()
                        AppUpdateClient.checkForUpdates(currentAppVersion) { result ->
                            if (result.isSuccess) {
                                val update = result.getOrThrow()
                                if (update.hasUpdate) {
                                    hasUpdateAvailable = true
                                    latestVersionAvailable = update.latestVersion
                                    // 强制更新时直接弹出更新详情
                                    if (update.forceUpdate && !isFinishing && !isDestroyed) {
                                        MainDialogHelper.showUpdateDetailDialog(this, update, prefs.isEnglish)
                                    }
                                    // 显示绿色圆点角标
                                    findViewById<View>(R.id.ivUpdateBadge)?.apply {
                                        background = GradientDrawable().apply {
                                            shape = GradientDrawable.OVAL
                                            setColor(Color.parseColor("#34C759"))
                                        }
                                        visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }.start()
        }, 5000)
    }

    // 绑定网络详情卡：图标、SSID、徽章与四组参数
    // p1v/p1l ~ p4v/p4l 为参数数值和标签
    // showNoConn=true 时切换到无连接展示（隐藏参数行）
    private fun bindNetworkDetailCard(
        ssid: String,
        badgeText: String,
        iconRes: Int,
        iconTint: String,
        p1v: String, p1l: String,
        p2v: String, p2l: String,
        p3v: String, p3l: String,
        p4v: String, p4l: String,
        showNoConn: Boolean = false
    ) {
        // The same icon view gets the drawable and its tint, so the tint replaces the colours of
        // the drawable.
        findViewById<ImageView>(R.id.ivNetIcon)?.setImageResource(iconRes)
        findViewById<ImageView>(R.id.ivNetIcon)?.setColorFilter(Color.parseColor(iconTint))
        // 连字符后插入零宽空格，便于换行
        findViewById<TextView>(R.id.tvNetSsid)?.text = ssid.replace("-", "-\u200B")

        val badge = findViewById<TextView>(R.id.tvNetBadge)
        // A blank badge text hides the badge view instead of showing an empty pill.
        if (badgeText.isNotBlank()) {
            badge?.text = badgeText; badge?.visibility = View.VISIBLE
        } else {
            badge?.visibility = View.GONE
        }

        // 无连接模式
        findViewById<TextView>(R.id.tvNetNoConn)?.visibility = if (showNoConn) View.VISIBLE else View.GONE
        // The no-connection text and the parameter row are exclusive: exactly one of them is
        // visible.
        findViewById<LinearLayout>(R.id.llNetParams)?.visibility = if (showNoConn) View.GONE else View.VISIBLE

        // In no-connection mode the four cells keep their previous text; they are hidden, not
        // cleared.
        if (!showNoConn) {
            val cellIds = listOf(
                R.id.tvNetP1Val to R.id.tvNetP1Lbl,
                R.id.tvNetP2Val to R.id.tvNetP2Lbl,
                R.id.tvNetP3Val to R.id.tvNetP3Lbl,
                R.id.tvNetP4Val to R.id.tvNetP4Lbl
            )
            val items = listOf(p1v to p1l, p2v to p2l, p3v to p3l, p4v to p4l)
            // Cells and arguments are paired by index, so p1 fills the first value and label cell
            // and p4 fills the fourth.
            cellIds.forEachIndexed { idx, (valId, lblId) ->
                findViewById<TextView>(valId)?.text = items[idx].first
                findViewById<TextView>(lblId)?.text = items[idx].second
            }
        }
    }

    private fun updateNetworkEnvDisplay() {
        // The method can be called before or after initUI, so it leaves early when any required
        // view is missing.
        val tvNetEnv = findViewById<TextView>(R.id.tvNetEnv) ?: return
        val tvNetDetail = findViewById<TextView>(R.id.tvNetDetail) ?: return
        val etDeviceName = findViewById<EditText>(R.id.etDeviceName) ?: return
        val etGatewayIp = findViewById<EditText>(R.id.etGatewayIp) ?: return
        val etExternalIp = findViewById<EditText>(R.id.etExternalIp) ?: return

        // 演示模式：显示固定的示例数据
        if (AdvancedFeaturesManager.isDemoMode()) {
            // Demo mode fills fixed sample values without reading connectivity, so screenshots
            // look the same on any network.
            tvNetEnv.setTextColor(Color.parseColor("#007AFF"))
            tvNetEnv.text = "${t("当前已连接", "Connected")}: WiFi (Acme_Ultra_5G)"
            tvNetDetail.text = "5G SA CH:153 RSSI:-42dBm 1200Mbps"
            tvNetDetail.setTextColor(Color.parseColor("#007AFF"))
            etDeviceName.setText(t("我的 Acme W200", "My Acme W200"))
            // A null brand means updateLanguageUI will not rewrite the demo device name.
            autoRouterBrand = null
            etGatewayIp.setText("192.168.1.1")
            // The speed-test type is set to WIFI6 to match the Wi-Fi 6 badge in the demo card.
            currentNetTypeForSpeedTest = "WIFI6"

            bindNetworkDetailCard(
                ssid = "Acme_Ultra_5G", badgeText = "Wi-Fi 6",
                iconRes = R.drawable.baseline_wifi_24, iconTint = "#0A84FF",
                p1v = "5G", p1l = t("频段", "Band"),
                p2v = "CH 153", p2l = t("信道", "Channel"),
                p3v = "-42 dBm", p3l = "RSSI",
                p4v = "1200 Mbps", p4l = t("速率", "Speed")
            )
            // refreshUI redraws the IP cards with the demo gateway that was just set in the field.
            refreshUI()
            return
        }

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Capabilities of the active network are null when there is no active network, which is
        // taken as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)

        // 无网络
        if (caps == null) {
            // With no network there is no gateway, so the router card is reset and hidden.
            resetCpeCard()
            tvNetEnv.text = t("未连接到网络", "Not Connected")
            tvNetEnv.setTextColor(Color.RED)

            tvNetDetail.text = ""
            etDeviceName.setText(DeviceUtil.getAboutPhoneName(this))
            // The gateway field falls back to the same cellular default that the cellular branch
            // uses when nothing is saved.
            etGatewayIp.setText(GatewayHelper.CELLULAR_IP1)
            // Remembers the offline state with type DEFAULT so the speed test page shows it.
            prefs.saveLastNetEnv(
                etDeviceName.text.toString(),
                tvNetEnv.text.toString(),
                "DEFAULT"
            )
            // Offline mode shows a grey error icon and hides the parameter row; the "--" values
            // are not visible.
            bindNetworkDetailCard(
                ssid = t("未连接到网络", "Not Connected"),
                badgeText = "", iconRes = R.drawable.ic_error, iconTint = "#8E8E93",
                p1v = "--", p1l = "", p2v = "--", p2l = "", p3v = "--", p3l = "", p4v = "--", p4l = "",
                showNoConn = true
            )
            refreshUI()
            return
        }

        // =====================================================================
        // 网关与 WiFi/蜂窝信息在后台线程获取，再通过 Handler 投递到主线程更新 UI
        // =====================================================================
        tvNetEnv.setTextColor(Color.parseColor("#007AFF"))
        tvNetDetail.setTextColor(Color.parseColor("#007AFF"))

        // Wi-Fi and telephony reads happen on this thread, and every view change is posted back to
        // mainHandler. Any exception ends the update with no change to the views.
        Thread {
            try {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val wm =
                        applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // connectionInfo is read once and reused for the SSID, BSSID, band, RSSI, link
                    // speed and Wi-Fi standard.
                    val info = wm.connectionInfo
                    val bssid = info.bssid ?: ""
                    val ssidRaw = info.ssid
                    // The SSID arrives wrapped in quotes, for example "\"Home\"", which becomes
                    // Home.
                    val currentSsid = ssidRaw.replace("\"", "")

                    // 切换到另一个 WiFi 时需要重置路由器卡
                    val networkSwitched = currentSsid != lastSsid && lastSsid.isNotEmpty()
                    lastSsid = currentSsid

                    // The DHCP gateway is read here for logging and for the session reset. The
                    // field itself later gets the effective gateway.
                    val gatewayIpStr = GatewayHelper.currentGatewayIp(applicationContext)
                    currentGatewayIp = "http://$gatewayIpStr"

                    // The card reset touches views, so it is posted to the main thread. The
                    // session reset runs directly on this worker.
                    if (networkSwitched) {
                        mainHandler.post { resetCpeCard() }
                        CpeStatusManager.resetSession(gatewayIpStr)
                    }

                    // 设备名优先取按 SSID 保存的名称，其次按 BSSID
                    val curSavedName: String = prefs.getWifiNameBySsid(currentSsid) ?: ""
                    // Name lookup order: a name saved for this SSID, then one saved for this
                    // BSSID, then blank. A blank saved name falls through to the next source.
                    val finalName: String = curSavedName.ifBlank {
                        if (bssid.isNotBlank()) prefs.getBssidName(bssid) ?: "" else ""
                    }

                    // 在后台预读国家码和该网络保存的地址2
                    val countryCode = DeviceUtil.getDeviceCountryCode(this)
                    // The country default is chosen here but is only used when the field ends up
                    // empty.
                    val defaultExtTarget = if (countryCode == "CN") "baidu.com" else "google.com"
                    // Target 2 is remembered per BSSID, so without a BSSID no saved value is
                    // looked up.
                    val savedExt = if (bssid.isNotEmpty()) prefs.getIp2ForNetwork(bssid) else null

                    mainHandler.post {
                        // Target 2 priority: the value saved for this BSSID, else whatever the
                        // field already holds, else the country default.
                        if (!savedExt.isNullOrBlank()) {
                            etExternalIp.setText(savedExt)
                        } else if (etExternalIp.text.isBlank()) {
                            etExternalIp.setText(defaultExtTarget)
                        }

                        // 网络环境文字末尾附加 WiFi 6/7 图标
                        val currentEnvText =
                            t("当前已连接", "Connected") + ": WiFi ($currentSsid)"
                        // Two trailing spaces are added. The icon span covers the second one (from
                        // length + 1 to length + 2), leaving the first as a gap before the icon.
                        // For a 20-character text the span covers index 21 only.
                        val ssb = SpannableString("$currentEnvText  ")
                        // wifiStandard exists only from API 30. 802.11ax maps to the Wi-Fi 6 icon
                        // and 802.11be to the Wi-Fi 7 icon. Any other standard, or an older API,
                        // gives 0, which means no icon, no badge and the plain WIFI type.
                        val standard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            when (info.wifiStandard) {
                                ScanResult.WIFI_STANDARD_11AX -> R.drawable.icon_wifi6
                                ScanResult.WIFI_STANDARD_11BE -> R.drawable.icon_wifi7
                                else -> 0
                            }
                        } else 0

                        if (standard != 0) {
                            val dr = ContextCompat.getDrawable(this, standard)!!
                            // The icon is 90% of the line height, with its width scaled by the
                            // drawable's own aspect ratio. Example: a line height of 40 px gives
                            // 36 px high, and a 48×24 drawable becomes 72 px wide.
                            val iconHeight = (tvNetEnv.lineHeight * 0.9).toInt()
                            dr.setBounds(
                                0,
                                0,
                                (iconHeight * (dr.intrinsicWidth.toFloat() / dr.intrinsicHeight)).toInt(),
                                iconHeight
                            )
                            // API 29+ 居中对齐，低版本按基线对齐
                            val iconSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // ALIGN_CENTER was added in API 29. Older versions align the icon
                                // to the baseline instead.
                                ImageSpan(dr, ImageSpan.ALIGN_CENTER)
                            } else {
                                ImageSpan(dr, ImageSpan.ALIGN_BASELINE)
                            }
                            ssb.setSpan(
                                iconSpan,
                                currentEnvText.length + 1,
                                currentEnvText.length + 2,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        tvNetEnv.text = ssb

                        // 网关排查日志：记录 DHCP 网关与上游网关覆盖状态
                        val storedUpstream = prefs.upstreamGatewayIp
                        // The DHCP value is only logged; the effective gateway, which honours the
                        // upstream override in prefs, is what goes into the field.
                        val upstreamEnabled = prefs.upstreamGatewayEnabled
                        val resolved = GatewayHelper.effectiveGatewayIp(
                            this@MainActivity, prefs
                        )
                        Log.i(gatewayLogTag, "[main.wifi] dhcpGateway=$gatewayIpStr upstreamEnabled=$upstreamEnabled storedUpstream='$storedUpstream' etGateway=$resolved")
                        etGatewayIp.setText(resolved)

                        // A saved name always wins over brand detection. Clearing autoRouterBrand
                        // also stops updateLanguageUI from rewriting the name the user saved.
                        if (finalName.isNotEmpty()) {
                            etDeviceName.setText(finalName)
                            autoRouterBrand = null // 已有备注优先
                        } else {
                            // 按 BSSID 识别路由器品牌
                            val brand = netManager.getRouterBrand(bssid)
                            autoRouterBrand = brand
                            etDeviceName.setText(
                                t(
                                    "我的 $brand 路由器",
                                    "My $brand Router"
                                )
                            )
                        }

                        // The band comes from the frequency in MHz: above 4000 is labelled 5G,
                        // anything else 2.4G. Example: 5745 gives 5G and 2437 gives 2.4G.
                        val bandInfo = if (info.frequency > 4000) "5G" else "2.4G"
                        val wifiMode = netManager.getWifiMode(info)
                        val channel = netManager.getChannelByFrequency(info.frequency)

                        // The detail line reads as band, mode, then CH:, RSSI: and link speed,
                        // each separated by a single space.
                        val detailText = "$bandInfo $wifiMode " +
                                "CH:$channel " +
                                "RSSI:${info.rssi}dBm " +
                                "${info.linkSpeed}Mbps"
                        tvNetDetail.text = detailText

                        // The speed-test type follows the icon chosen above, so WIFI7, WIFI6 and
                        // WIFI always agree with the badge.
                        currentNetTypeForSpeedTest = when (standard) {
                            R.drawable.icon_wifi7 -> "WIFI7"
                            R.drawable.icon_wifi6 -> "WIFI6"
                            else -> "WIFI"
                        }

                        // 记忆网络环境，供测速页直接显示
                        prefs.saveLastNetEnv(
                            etDeviceName.text.toString(),
                            "WiFi ($currentSsid)",
                            currentNetTypeForSpeedTest
                        )
                        // The badge also follows the icon choice, and an empty badge is hidden by
                        // bindNetworkDetailCard.
                        val wifiBadge = when (standard) {
                            R.drawable.icon_wifi7 -> "Wi-Fi 7"
                            R.drawable.icon_wifi6 -> "Wi-Fi 6"
                            else -> ""
                        }
                        bindNetworkDetailCard(
                            ssid = currentSsid, badgeText = wifiBadge,
                            iconRes = R.drawable.baseline_wifi_24, iconTint = "#0A84FF",
                            p1v = bandInfo, p1l = t("频段", "Band"),
                            p2v = "CH $channel", p2l = t("信道", "Channel"),
                            p3v = "${info.rssi} dBm", p3l = "RSSI",
                            p4v = "${info.linkSpeed} Mbps", p4l = t("速率", "Speed")
                        )
                        refreshUI()
                        // The gateway may have changed, so the router card decides again whether
                        // to use the cache or fetch.
                        updateCpeCardVisibility()
                    }

                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // 蜂窝信息在后台线程读取
                    val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // The generation falls back to "3G/2G" when it cannot be told apart; only the
                    // exact value "5G" picks the 5G icon and type.
                    val generation = NetworkStateManager.cellularGeneration(tm, "3G/2G")
                    val operator = netManager.getCellularOperatorName(prefs.isEnglish)
                    // bandInfo and signalInfo are strings that may be blank. They are parsed
                    // further below for the detail card.
                    val (bandInfo, signalInfo) = netManager.getCellularDetails(tm)
                    Log.d("NetMonCell", "[MainActivity] opName=$operator bandInfo='$bandInfo' signalInfo='$signalInfo'")
                    // The custom cellular name is read on the worker and then used inside the
                    // posted block.
                    val cellularName = prefs.customCellularName
                    mainHandler.post {
                        // 蜂窝网络下不显示路由器卡
                        resetCpeCard()

                        // 网络环境文字末尾附加 5G/LTE 图标
                        val currentEnvText =
                            "${t("当前已连接", "Connected")}: ${t("移动数据", "Cellular")} "
                        // As in the Wi-Fi branch, the icon covers the second trailing space.
                        // Because currentEnvText already ends with a space, the gap before the
                        // icon is two spaces.
                        val ssb = SpannableString("$currentEnvText  ")
                        val iconRes = if (generation == "5G") R.drawable.icon_5g else R.drawable.icon_lte
                        val dr = ContextCompat.getDrawable(this, iconRes)!!
                        val h = tvNetEnv.lineHeight
                        // The cellular icon is 1.5 times the line height wide and one line high,
                        // no matter what its intrinsic size is.
                        dr.setBounds(0, 0, (h * 1.5).toInt(), h)
                        ssb.setSpan(
                            ImageSpan(dr, ImageSpan.ALIGN_BOTTOM),
                            currentEnvText.length + 1,
                            currentEnvText.length + 2,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        tvNetEnv.text = ssb

                        // bandInfo and signalInfo are appended right after the generation with no
                        // separator, so the placeholders carry their own leading space.
                        val bandDisplay = if (bandInfo.isNotBlank()) bandInfo else " Band:--"
                        val simpleSignal =
                            if (signalInfo.isNotBlank()) signalInfo else " Signal:--"
                        tvNetDetail.text =
                            "$operator $generation$bandDisplay$simpleSignal"

                        // 恢复为蜂窝网络保存的地址1 和设备名
                        val cellIp1 = prefs.getIp1ForNetwork("CELL")
                        // Target 1 on cellular uses the value saved under the CELL key, or the
                        // cellular default when nothing non-blank is saved.
                        etGatewayIp.setText(if (cellIp1.isNullOrBlank()) GatewayHelper.CELLULAR_IP1 else cellIp1)
                        // A null or empty custom name falls back to the phone model name.
                        if (cellularName.isNullOrEmpty()) etDeviceName.setText(
                            DeviceUtil.getAboutPhoneName(this)
                        ) else etDeviceName.setText(cellularName)

                        // 地址2：优先用为蜂窝网络保存的值，否则按国家给默认值
                        val countryCode = DeviceUtil.getDeviceCountryCode(this)
                        val defaultExtTarget = if (countryCode == "CN") "baidu.com" else "google.com"
                        // Target 2 on cellular follows the same order as on Wi-Fi, keyed by CELL
                        // instead of a BSSID.
                        val cellIp2 = prefs.getIp2ForNetwork("CELL")
                        if (!cellIp2.isNullOrBlank()) {
                            etExternalIp.setText(cellIp2)
                        } else if (etExternalIp.text.isBlank()) {
                            etExternalIp.setText(defaultExtTarget)
                        }

                        // Every cellular generation other than 5G is reported to the speed test as
                        // 4G.
                        currentNetTypeForSpeedTest = if (generation == "5G") "5G" else "4G"
                        prefs.saveLastNetEnv(
                            etDeviceName.text.toString(),
                            tvNetEnv.text.toString(),
                            currentNetTypeForSpeedTest
                        )
                        // 蜂窝网络详情卡片：频段 + 类型 + RSRP + SINR
                        val opDisplay = if (operator.isBlank()) t("移动数据", "Cellular") else operator
                        // Takes the text after the first colon. Example: " Band:n78" gives "n78".
                        // If there is no colon, substringAfter returns the whole trimmed string.
                        val bandVal = if (bandInfo.isNotBlank()) bandInfo.trim().removePrefix(" ").substringAfter(":").trim() else "--"
                        // Looks for a space-separated token starting with RSRP: and strips the
                        // unit. Example: "RSRP:-95dBm" gives "-95". SINR is parsed the same way,
                        // so "SINR:12dB" gives "12". If no token is found, the value is "--".
                        val rsrp = signalInfo.split(" ").firstOrNull { it.startsWith("RSRP:") }?.removePrefix("RSRP:")?.removeSuffix("dBm")?.trim() ?: "--"
                        val sinr = signalInfo.split(" ").firstOrNull { it.startsWith("SINR:") }?.removePrefix("SINR:")?.removeSuffix("dB")?.trim() ?: "--"
                        bindNetworkDetailCard(
                            ssid = opDisplay, badgeText = generation,
                            iconRes = R.drawable.ic_signal, iconTint = "#0A84FF",
                            p1v = bandVal, p1l = t("频段", "Band"),
                            p2v = generation, p2l = t("类型", "Type"),
                            p3v = if (rsrp != "--") "$rsrp dBm" else "--", p3l = "RSRP",
                            p4v = if (sinr != "--") "$sinr dB" else "--", p4l = "SINR"
                        )
                        refreshUI()
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    // 开始监测PING
    private fun startMonitoring() {
        val dev = findViewById<EditText>(R.id.etDeviceName).text.toString()
        // Reads the capabilities at the moment the button is pressed; the worker thread below
        // reuses this snapshot for its log line.
        val conn = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkCapabilities(
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork)
        val ip2 = findViewById<EditText>(R.id.etExternalIp).text.toString()
        val ip1Field = findViewById<EditText>(R.id.etGatewayIp).text.toString()

        // 按当前网络记住设备名和地址
        if (conn != null) {
            // On Wi-Fi the typed name and target 2 are remembered for this network, so
            // updateNetworkEnvDisplay can restore them when it next connects.
            if (conn.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val wm =
                    (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                val info = wm.connectionInfo
                val bssid = info.bssid
                val rawSsid = wm.connectionInfo.ssid
                val rawSavedSsid = rawSsid?.replace("\"", "") ?: ""
                // Without a BSSID nothing is saved per network, not even the SSID name.
                if (!bssid.isNullOrEmpty()) {
                    prefs.saveBssidName(bssid, dev)
                    // The platform's unknown-SSID placeholder is never saved as a key.
                    if (rawSavedSsid.isNotBlank() && rawSavedSsid != "<unknown ssid>") {
                        prefs.saveWifiNameBySsid(rawSavedSsid, dev)
                    }
                    if (ip2.isNotBlank()) {
                        prefs.saveIp2ForNetwork(bssid, ip2)
                    }
                }
            } else if (conn.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // On cellular the name is saved unconditionally, even when blank. Each target is
                // saved only when it is non-blank.
                prefs.customCellularName = dev
                if (ip2.isNotBlank()) {
                    prefs.saveIp2ForNetwork("CELL", ip2)
                }
                if (ip1Field.isNotBlank()) {
                    prefs.saveIp1ForNetwork("CELL", ip1Field)
                }
            }
        }

        // 保存本次输入
        prefs.deviceName = dev
        // The global fields are saved after the per-network ones, and the worker reads target 1
        // and 2 back from prefs rather than from the views.
        prefs.ip1 = findViewById<EditText>(R.id.etGatewayIp).text.toString()
        prefs.ip2 = ip2
        prefs.count = findViewById<EditText>(R.id.etTotalCount).text.toString()

        // 清空断网统计
        outageCount = 0
        lastDeadTime = 0L
        outageEvents.clear()
        updateOutageDisplay()

        // 启动前台服务
        val intent = Intent(this, PingForegroundService::class.java)
        // startForegroundService is required from API 26 for a service started while the app may
        // be in the background; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(
            intent
        ) else startService(intent)

        // Inputs are disabled and the button changes before host resolution finishes, so the round
        // cannot be edited or started twice during that delay.
        toggleInputs(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        findViewById<Button>(R.id.btnExport).visibility = View.GONE
        findViewById<Button>(R.id.btnAction).apply {
            text = t("停止监测", "Stop Monitoring")
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this@MainActivity, R.color.button_gray)
            )
        }

        Thread {
            // 在后台线程解析域名，失败时沿用原始输入
            val ip1Raw = prefs.ip1
            val ip2Raw = prefs.ip2 ?: ""
            // getByName returns literal addresses without a lookup and resolves host names through
            // DNS, which is not allowed on the main thread. Any failure keeps the raw text, which
            // PingEngine then receives as it is.
            val ip1Str = try { InetAddress.getByName(ip1Raw).hostAddress ?: ip1Raw } catch (_: Exception) { ip1Raw }
            val ip2Str = try { InetAddress.getByName(ip2Raw).hostAddress ?: ip2Raw } catch (_: Exception) { ip2Raw }
            // A count that does not parse counts as 0, the same value the label describes as
            // unlimited.
            val cleanCount = prefs.count.toIntOrNull() ?: 0
            // 排查日志：记录开始监测时的目标地址
            val isWifiNow = conn != null && conn.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val storedUpstream = prefs.upstreamGatewayIp
            val upstreamEnabled = prefs.upstreamGatewayEnabled
            val uiIp1 = findViewById<EditText>(R.id.etGatewayIp).text.toString()
            // Logs the field, the stored value and the resolved form of both targets, so a
            // mismatch between what was typed and what is pinged shows in one line.
            Log.i("NetMonPing",
                "[main.start] wifi=$isWifiNow upstreamEnabled=$upstreamEnabled storedUpstream='$storedUpstream' uiIp1='${uiIp1}' prefsIp1='${ip1Raw}' resolvedIp1='${ip1Str}' uiIp2='${findViewById<EditText>(R.id.etExternalIp).text}' prefsIp2='${ip2Raw}' resolvedIp2='${ip2Str}' limit=${cleanCount}")

            // 在主线程启动引擎
            mainHandler.post {
                // lastNetState is local to this round and captured by the callback. Starting at 0
                // means the first time the state reaches 1 the tone plays.
                var lastNetState = 0
                PingEngine.startMonitoring(
                    applicationContext,
                    ip1Str,
                    ip2Str,
                    cleanCount
                ) {
                    // A tone marks a change from the state at the previous callback.
                    val previousState = lastNetState
                    lastNetState = PingEngine.currentNetState
                    // Tones play only on a change into a state. Example: states 0, 1, 1, 2, 1 give
                    // a short tone at the first 1 and another at the last. State 3 gets the longer
                    // tone, once per entry.
                    if (previousState != 1 && PingEngine.currentNetState == 1) {
                        try {
                            toneGen?.startTone(ToneGenerator.TONE_DTMF_D, 150); }
                        catch (_: Exception) {
                        }
                    }
                    if (previousState != 3 && PingEngine.currentNetState == 3) {
                        try {
                            toneGen?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 500); }
                        catch (_: Exception) {
                        }
                    }
                    // The per-sample callback refreshes right away, on top of the one-second tick,
                    // so counters move as soon as PingEngine calls back.
                    refreshUI()
                    refreshStatusDisplay()
                    refreshLiveCurve()
                }
                // Each confirmed outage increases the count, records its time and adds its second
                // to the upload list, then updates the labels.
                PingEngine.onDeadConfirmed = { ts -> outageCount++; lastDeadTime = ts; outageEvents.add(ts / 1000); updateOutageDisplay() }

                // 地址2 显示用户输入的原始值
                PingEngine.displayTarget2 = ip2Raw

                // 每轮监测生成新的轮次 ID
                mainHandler.removeCallbacks(realtimeFirstPostRunnable)
                // A fresh UUID per round keys both the realtime snapshots and the history
                // de-duplication. Any pending first post from an earlier round is removed first.
                currentPingRoundId = UUID.randomUUID().toString()
                // 首次上传延迟 2.5 秒
                mainHandler.postDelayed(realtimeFirstPostRunnable, 2500)
                // 之后每 10 秒上传一次
                mainHandler.postDelayed(realtimeUploadRunnable, 10_000)

                // Loop targets are captured after resolution, so later rounds reuse the resolved
                // addresses and the limit from this first round.
                if (isLoopMonitoring) {
                    loopIp1 = ip1Str
                    loopIp2 = ip2Str
                    loopRawIp2 = ip2Raw
                    loopLimit = cleanCount
                }

                // Sets the button to Stop or to the loop label now that isMonitoring is true.
                updateLanguageUI()
            }
        }.start()
    }

    /**
     * Frozen run time shown by refreshUI after a stop; without it the timer would keep counting
     * from startRealTime.
     */
    private var finalDuration = 0L

    // 停止监测，显示持续时长
    private fun stopMonitoring(isAutoFinished: Boolean = false) {
        // 未在监测且不是自动结束时忽略
        if (!PingEngine.isMonitoring && !isAutoFinished) return
        // Both upload runnables are removed before the final snapshot, so no in-progress snapshot
        // can follow the final one.
        mainHandler.removeCallbacks(realtimeFirstPostRunnable)
        mainHandler.removeCallbacks(realtimeUploadRunnable)
        // The final snapshot is taken before the engine stops, and it also writes the round's
        // history record.
        sendRealtimeUpload(1)
        PingEngine.stopMonitoring()
        // The loop ends and its counter returns to 0 here, so a later manual start is a normal
        // single round.
        isLoopMonitoring = false
        loopCycleCount = 0
        // Unlocking here lets the inputs and buttons receive touches again after any stop.
        setMonitorLocked(false)
        stopService(Intent(this, PingForegroundService::class.java))
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (isAutoFinished) {
            // The finish tone plays only for auto-finished rounds; a manual stop is silent.
            try {
                toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
            } catch (_: Exception) {
            }
        }
        toggleInputs(true)
        // After the first stop the grey never-run styling is not used again: idle status shows
        // "Done" and the IP cards are coloured by loss.
        isFirstLaunch = false
        updateOutageDisplay()
        // Measured after the engine stops, from the same start time the live timer used.
        finalDuration = SystemClock.elapsedRealtime() - PingEngine.startRealTime
        updateLanguageUI()
        refreshUI()
        refreshStatusDisplay()
        refreshLiveCurve()

        // 通知桌面小部件同步
        sendBroadcast(Intent("ACTION_SYNC_PING_WIDGET_GLOBAL"))
        // Manifest-declared receivers do not receive implicit broadcasts on Android 8.0 and later,
        // so the same action is also sent explicitly to PingWidgetProvider.
        val bc = Intent(this, PingWidgetProvider::class.java).apply { action = "ACTION_SYNC_PING_WIDGET_GLOBAL" }
        sendBroadcast(bc)
    }

    // ── 循环监测 ──────────────────────────────────────────────────────────────

    /**
     * 上传当前轮次的最终快照，然后 0.5 秒后自动开启下一轮 PING。
     * 在主线程调用（PingEngine.onAutoFinish 回调经 mainHandler 投递）。
     */
    private fun uploadCycleAndRestart() {
        // 1) 停止实时上传并发送本轮最终快照，然后停止引擎
        mainHandler.removeCallbacks(realtimeFirstPostRunnable)
        // The same ordering as stopMonitoring: the upload chain is removed, the final snapshot
        // sent, then the engine stopped.
        mainHandler.removeCallbacks(realtimeUploadRunnable)
        sendRealtimeUpload(1)
        PingEngine.stopMonitoring()
        // The number increases before the restart, so the button shows the upcoming round during
        // the 0.5-second gap.
        loopCycleCount++
        updateLoopUI()

        // 短提示音表示一轮结束
        try { toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP2, 200) } catch (_: Exception) {}

        // 2) 0.5 秒后开启下一轮
        mainHandler.postDelayed({
            // Checked after the delay, so a stop during the gap prevents the restart.
            if (isLoopMonitoring) {
                var lastNetState = 0
                // Unlike the callback in startMonitoring, this one only plays tones. The views are
                // refreshed by the one-second tick instead.
                PingEngine.startMonitoring(applicationContext, loopIp1, loopIp2, loopLimit) {
                    val previousState = lastNetState
                    lastNetState = PingEngine.currentNetState
                    if (previousState != 1 && PingEngine.currentNetState == 1) {
                        try { toneGen?.startTone(ToneGenerator.TONE_DTMF_D, 150) } catch (_: Exception) {}
                    }
                    if (previousState != 3 && PingEngine.currentNetState == 3) {
                        try { toneGen?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 500) } catch (_: Exception) {}
                    }
                }
                // The outage handler is attached again for each round in the same way, so counts
                // keep adding across the loop.
                PingEngine.onDeadConfirmed = { ts ->
                    outageCount++; lastDeadTime = ts; outageEvents.add(ts / 1000); updateOutageDisplay()
                }
                PingEngine.displayTarget2 = loopRawIp2
                // 新一轮使用新的轮次 ID
                mainHandler.removeCallbacks(realtimeFirstPostRunnable)
                // Each round gets a new ID, so its snapshots and its history record stay separate
                // from earlier rounds.
                currentPingRoundId = UUID.randomUUID().toString()
                mainHandler.postDelayed(realtimeFirstPostRunnable, 2500)
                // The realtime schedule restarts with the same 2.5-second and 10-second delays as
                // a manual start.
                mainHandler.postDelayed(realtimeUploadRunnable, 10_000)
            }
        }, 500)
    }

    private fun updateLoopUI() {
        // Used between loop rounds. It sets only the button, not the status line, which the next
        // tick redraws.
        findViewById<Button>(R.id.btnAction).apply {
            text = t(
                "停止循环 · 第${loopCycleCount}次",
                "Stop Loop · Round $loopCycleCount"
            )
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this@MainActivity, R.color.button_gray)
            )
        }
    }

    // 刷新监测状态文字与颜色
    private fun refreshStatusDisplay() {
        val tv = findViewById<TextView>(R.id.tvStatus) ?: return
        // States match getStatusText: 0 monitoring, 1 normal, 2 fluctuating, 3 disconnected.
        val state = PingEngine.currentNetState
        // 地址2 发送不足 3 次时仍显示"监测中"
        val s = if (PingEngine.ip2Data.sent < 3 && state == 0) {
            // Until target 2 has sent three pings, state 0 is shown as plain monitoring text.
            t("监测中", "Monitoring")
        } else {
            getStatusText(state)
        }

        // The branches are checked in order. Idle before any run is grey, idle after a run shows
        // "Done" with the last state's colour, a loop shows its round, and otherwise the status
        // text is used.
        val (text, color) = when {
            !PingEngine.isMonitoring && isFirstLaunch -> t(
                "监测状态: 待机中",
                "Monitor Status: Idle"
            ) to Color.parseColor("#8E8E93")

            !PingEngine.isMonitoring -> t("监测完成: $s", "Done: $s") to getStatusColor(state)

            isLoopMonitoring -> {
                // 循环监测时显示轮次
                val roundStr =
                    t("第${loopCycleCount}轮", "Round $loopCycleCount")
                t(
                    "监测状态: $roundStr · $s",
                    "Monitor Status: $roundStr · $s"
                ) to getStatusColor(state)
            }

            else -> t("监测状态: $s", "Monitor Status: $s") to getStatusColor(state)
        }
        tv.text = text
        // The pulse icon takes the same colour, so the icon and the text always agree.
        tv.setTextColor(color)
        // 脉冲图标与状态文字同色
        updatePulseIcon(color)
    }

    // 脉冲图标着色
    private fun updatePulseIcon(color: Int) { findViewById<ImageView>(R.id.ivPulseIcon)?.imageTintList = ColorStateList.valueOf(color) }

    private fun updateOutageDisplay() {
        val tvCount = findViewById<TextView>(R.id.tvOutageCount) ?: return
        // The count label is hidden while no outage has been recorded and shown from the first one
        // on.
        if (outageCount > 0) {
            tvCount.text = t("断网 $outageCount 次", "Outages $outageCount"); tvCount.visibility = View.VISIBLE
        } else { tvCount.visibility = View.GONE }
        findViewById<TextView>(R.id.tvLastDeadTime)?.let {
            // The last-outage time is shown only after an outage has been confirmed.
            if (lastDeadTime > 0) {
                it.text = t("最近断网 ", "Last out ") + formatDeadTime(lastDeadTime); it.visibility = View.VISIBLE
            } else { it.visibility = View.GONE }
        }
    }

    private fun formatDeadTime(ms: Long): String {
        // Formats in the device's default time zone as HH:mm:ss. Example: 14:05:09 local time
        // gives "14:05:09".
        val cal = Calendar.getInstance(); cal.timeInMillis = ms
        return "%02d:%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
    }

    // 新版 UI 使用页面底色与细描边，旧版使用阴影与浅灰背景
    private fun applyCardStyle() {
        // The new UI uses flat cards with a thin stroke; the old UI uses shadows and a grey page.
        val isNew = AdvancedFeaturesManager.isNewUi()
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val density = resources.displayMetrics.density
        // Sizes are given in dp and converted with density. Example: at density 3.0 the new UI
        // gets a 60 px radius and a 2 px stroke (0.8 × 3 = 2.4, truncated), while the old UI gets
        // a 54 px radius and a 9 px elevation.
        val cornerRadius = if (isNew) 20f * density else 18f * density
        val elevation = if (isNew) 0f else 3f * density
        val strokeWidth = if (isNew) (0.8f * density).toInt() else 0
        for (id in listOf(R.id.cardNetworkDetail, R.id.cardMonitorConfig, R.id.cardMonitorStatus, R.id.cardIp1, R.id.cardIp2, R.id.cardCpeInclude)) {
            // A card missing from the layout is skipped, not treated as an error.
            val card = findViewById<MaterialCardView>(id) ?: continue
            card.radius = cornerRadius
            card.cardElevation = elevation
            card.strokeWidth = strokeWidth
        }
        // The new UI uses the theme's page colour. The old UI picks a fixed near-black or
        // near-white based on night mode.
        val scrollBg = if (isNew) ContextCompat.getColor(this, R.color.color_page_bg)
        else Color.parseColor(if (isDark) "#121212" else "#FAFAFA")
        findViewById<ScrollView>(R.id.mainScrollView)?.setBackgroundColor(scrollBg)
    }

    // 截图按钮仅在高级功能开启时显示
    private fun updateScreenshotButtonVisibility() {
        val btn = findViewById<ImageButton>(R.id.btnScreenshot) ?: return
        // Checked in onResume so that changing the advanced flag in settings shows or hides the
        // button on return.
        btn.visibility = if (AdvancedFeaturesManager.isAdvancedEnabled()) View.VISIBLE else View.GONE
    }

    // 当前路由器卡使用的网关地址
    private fun currentCpeGatewayIp(): String {
        // The router card always uses the DHCP gateway, unlike the gateway field, which may hold
        // an upstream override.
        return GatewayHelper.currentGatewayIp(applicationContext)
    }

    // 重置路由器卡：清除加载状态、停止定时器、重置会话并隐藏卡片
    private fun resetCpeCard() {
        // Clearing the loaded flag and the fetch time makes the next visibility check start again
        // from the cache or a fetch.
        cpeDataLoaded = false
        cpeLastFetchTime = 0L
        stopCpeAutoRefresh(); stopCpeClock()
        // The session reset uses the current DHCP gateway as its key.
        CpeStatusManager.resetSession(currentCpeGatewayIp())
        findViewById<View>(R.id.cardCpeInclude)?.visibility = View.GONE
    }

    // 路由器卡可见性：有缓存时立即显示，WiFi 下未加载时延迟后拉取
    private fun updateCpeCardVisibility() {
        val card = findViewById<View>(R.id.cardCpeInclude) ?: return
        val enabled = AdvancedFeaturesManager.isCpeCardEnabled()
        // Turning the card off hides it and starts no timers or fetches.
        if (!enabled) { card.visibility = View.GONE; return }
        // 演示模式：直接显示并拉取数据
        if (AdvancedFeaturesManager.isDemoMode()) {
            // In demo mode the card is shown and a fetch starts at once, whatever the network.
            card.visibility = View.VISIBLE
            fetchAndBindCpeData()
            return
        }
        // 尚未加载时先尝试使用该网关的缓存数据
        if (!cpeDataLoaded) {
            if (netManager.isWifiConnected()) {
                // The cache holds the data and its fetch time for this gateway. With a hit the
                // card shows at once and its timers start as if a fetch had just finished.
                val cached = CpeStatusManager.getCachedData(currentCpeGatewayIp())
                if (cached != null) {
                    cpeDataLoaded = true
                    cpeLastFetchTime = cached.second
                    bindCpeData(cached.first)
                    card.visibility = View.VISIBLE
                    startCpeClock()
                    if (AdvancedFeaturesManager.isCpeAutoRefresh()) startCpeAutoRefresh()
                    return
                }
            }
        }
        // Without data the card stays hidden until a fetch succeeds, so a failed fetch never shows
        // an empty card.
        card.visibility = if (cpeDataLoaded) View.VISIBLE else View.GONE
        if (!cpeDataLoaded) {
            if (netManager.isWifiConnected()) {
                // The fetch starts after 450 ms. Calls that overlap are dropped by the
                // isCpeFetching check in fetchAndBindCpeData.
                mainHandler.postDelayed({ fetchAndBindCpeData() }, 450)
            }
        }
    }

    // 获取并绑定 CPE 路由器数据
    private fun fetchAndBindCpeData() {
        val isUnlocked = AdvancedFeaturesManager.isUnlocked()
        val cpeEnabled = AdvancedFeaturesManager.isCpeCardEnabled()
        Log.d("NetMonCpe", "fetchAndBindCpeData: isUnlocked=$isUnlocked isCpeCardEnabled=$cpeEnabled isWifi=${netManager.isWifiConnected()} isFetching=${isCpeFetching}")
        // A disabled card never starts a request, even from a queued timer or a tap.
        if (!cpeEnabled) return
        // 已有请求进行中时跳过
        if (isCpeFetching) { Log.d("NetMonCpe", "fetchAndBindCpeData: skip, already fetching"); return }
        // The flag is set on the main thread before the worker starts and cleared on the main
        // thread when the result is posted. Taps, timers and visibility checks that overlap
        // therefore collapse into one request.
        isCpeFetching = true
        // The gateway is read once, so the request and the cache entry use the same key even if
        // the network changes mid-fetch.
        val gatewayIp = currentCpeGatewayIp()
        updateCpeFooterUI(isLoading = true)
        Thread {
            val result = CpeStatusManager.fetchCpeData(gatewayIp)
            mainHandler.post {
                isCpeFetching = false
                result.onSuccess { data ->
                    cpeDataLoaded = true
                    cpeLastFetchTime = System.currentTimeMillis()
                    // The result is cached under the requesting gateway, so
                    // updateCpeCardVisibility can show it instantly next time.
                    CpeStatusManager.cacheLatestData(gatewayIp, data, cpeLastFetchTime)
                    findViewById<View>(R.id.cardCpeInclude)?.visibility = View.VISIBLE
                    bindCpeData(data)
                    startCpeClock()
                    // The auto-refresh timer restarts after each success, which pushes the next
                    // fetch 30 seconds after this one.
                    if (AdvancedFeaturesManager.isCpeAutoRefresh()) startCpeAutoRefresh()
                }
                result.onFailure { e ->
                    Log.e("NetMonCpe", "fetchAndBindCpeData FAILED: ${e.message}")
                    DebugLogger.logEvent("CPE fetch failed: ${e.message}")
                    // On failure the card's visibility does not change. Only the footer is
                    // redrawn, without the loading text.
                    updateCpeFooterUI()
                }
            }
        }.start()
    }

    // 切换监测界面锁定状态（锁定时脉冲图标变为锁）
    private fun setMonitorLocked(locked: Boolean) {
        isMonitorLocked = locked
        // The lock is shown by swapping the pulse icon's drawable; dispatchTouchEvent checks
        // isMonitorLocked for every touch.
        val v = findViewById<ImageView>(R.id.ivPulseIcon)
        if (locked) {
            v?.setImageResource(R.drawable.ic_lock)
            // Keeps the screen on while locked; stopMonitoring clears the flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        } else {
            v?.setImageResource(R.drawable.ic_pulse)
            // Cancels any shake in progress and returns the icon to its resting position.
            v?.animate()?.cancel(); v?.translationX = 0f
            window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    // 锁定时只允许触摸脉冲图标附近区域，其他触摸被拦截并晃动锁图标
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Unlocked screens handle touches normally. When locked, only the area around the pulse
        // icon passes through, so it can still be double-tapped to unlock.
        if (!isMonitorLocked) return super.dispatchTouchEvent(ev)
        val pulse = findViewById<View>(R.id.ivPulseIcon) ?: return true
        val loc = IntArray(2); pulse.getLocationOnScreen(loc)
        // The margin is 22 dp around the icon. Example: at density 3.0 that is 66 px on each side.
        val slop = (22 * resources.displayMetrics.density).toInt()
        val inPulse = ev.rawX >= loc[0] - slop && ev.rawX <= loc[0] + pulse.width + slop && ev.rawY >= loc[1] - slop && ev.rawY <= loc[1] + pulse.height + slop
        if (inPulse) return super.dispatchTouchEvent(ev)
        // The shake and the haptic fire only on ACTION_DOWN, so one gesture gives one shake.
        // Returning true swallows the rest of the gesture.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            shakeLockIcon()
        }
        return true
    }

    // 左右晃动锁图标
    private fun shakeLockIcon() {
        val v = findViewById<ImageView>(R.id.ivPulseIcon) ?: return
        val d = resources.displayMetrics.density
        // Nine offsets in dp shrink to 0, 55 ms apart, so the shake takes about half a second and
        // ends centred.
        val seq = floatArrayOf(6f, -6f, 5f, -5f, 3f, -3f, 1f, -1f, 0f); val step = 55L
        // Each step is posted with its own delay (0, 55, 110 ms and so on) and animates to an
        // absolute offset, so the steps do not add up.
        seq.forEachIndexed { i, off -> mainHandler.postDelayed({ v.animate().translationX(off * d).setDuration(step).setInterpolator(LinearInterpolator()).start() }, i * step) }
    }

    // ── CPE 自动刷新 ────────────────────────────────────────────────────────
    private var cpeAutoRefreshRunnable: Runnable? = null
    /**
     * The runnable is kept in a field so stopCpeClock can remove exactly this instance.
     */
    private var cpeClockRunnable: Runnable? = null
    /**
     * True once the card shows data from a fetch or the cache. resetCpeCard clears it.
     */
    private var cpeDataLoaded = false
    /**
     * Epoch milliseconds of the data being shown; 0 means none, which leaves the footer time
     * blank.
     */
    private var cpeLastFetchTime = 0L
    // 防止重复拉取
    @Volatile
    private var isCpeFetching = false

    private fun startCpeAutoRefresh() {
        // Any earlier chain is stopped first, so repeated starts never stack timers.
        stopCpeAutoRefresh()
        cpeAutoRefreshRunnable = object : Runnable {
            override fun run() {
                // Fetches only once data has loaded. It reschedules while auto mode is on, so
                // switching to manual ends the chain at its next run.
                if (AdvancedFeaturesManager.isCpeAutoRefresh() && cpeDataLoaded) {
                    fetchAndBindCpeData()
                }
                if (AdvancedFeaturesManager.isCpeAutoRefresh()) {
                    mainHandler.postDelayed(this, 30_000)
                }
            }
        }
        // The first refresh comes 30 seconds after the start, not immediately.
        mainHandler.postDelayed(cpeAutoRefreshRunnable!!, 30_000)
    }

    private fun stopCpeAutoRefresh() {
        cpeAutoRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
        cpeAutoRefreshRunnable = null
    }

    // ── 更新时间 & 模式指示 ────────────────────────────────────────────────
    /** 刷新路由器卡底部的更新时间与自动/手动刷新模式。 */
    private fun updateCpeFooterUI(isLoading: Boolean = false) {
        val tvTime = findViewById<TextView>(R.id.tvCpeLastUpdated) ?: return
        val tvMode = findViewById<TextView>(R.id.tvCpeRefreshMode) ?: return

        tvTime.text = when {
            // The loading text wins over the fetch time while a request is running.
            isLoading -> t("刷新中…", "Refreshing…")
            cpeLastFetchTime == 0L -> ""
            else -> "${t("更新: ", "Updated: ")}${cpeUpdatedLabel()}"
        }

        // The mode label is redrawn on every call, so a long-press toggle shows at once.
        val modeAuto = AdvancedFeaturesManager.isCpeAutoRefresh()
        tvMode.text = if (modeAuto) t("自动", "Auto") else t("手动", "Manual")
    }

    private fun cpeUpdatedLabel(): String {
        val now = System.currentTimeMillis()
        val diff = now - cpeLastFetchTime
        // Under 5 seconds reads as just now, under 60 seconds as whole seconds, and otherwise as
        // minutes rounded down. Example: 4 999 ms is just now, 59 s reads as 59 seconds, and 185 s
        // as 3 minutes.
        if (diff < 5_000) return t("刚刚", "just now")
        val secs = diff / 1000L
        if (secs < 60) return "${secs}${t(" 秒前", "s ago")}"
        val mins = secs / 60L
        return "${mins}${t(" 分钟前", " min ago")}"
    }

    private fun startCpeClock() {
        // Any earlier clock is stopped first, so there is at most one ticking footer.
        stopCpeClock()
        cpeClockRunnable = object : Runnable {
            override fun run() {
                // 每秒刷新"更新于"时间
                updateCpeFooterUI()
                // The clock reposts every second until stopCpeClock or the handler reset in
                // onDestroy removes it.
                mainHandler.postDelayed(this, 1_000)
            }
        }
        mainHandler.post(cpeClockRunnable!!)
    }

    private fun stopCpeClock() {
        cpeClockRunnable?.let { mainHandler.removeCallbacks(it) }
        cpeClockRunnable = null
    }

    // 填充 CPE 数据
    private fun bindCpeData(data: CpeData) {
        // Row 0: 机型 / 固件 / 运行时间
        findViewById<TextView>(R.id.tvCpeVal00)?.text = data.model
        // Only some labels are set here. The cells for WAN IP, PCI, RSRP and SINR keep the label
        // text from the layout.
        findViewById<TextView>(R.id.tvCpeLbl00)?.text = t("机型", "Model")
        findViewById<TextView>(R.id.tvCpeVal01)?.text = data.firmware
        findViewById<TextView>(R.id.tvCpeLbl01)?.text = t("固件", "FW")
        findViewById<TextView>(R.id.tvCpeVal02)?.text = data.uptime
        findViewById<TextView>(R.id.tvCpeLbl02)?.text = t("运行时间", "Uptime")

        // Row 1: 网络类型 / WAN IP / PCI
        findViewById<TextView>(R.id.tvCpeVal10)?.text = data.netType
        findViewById<TextView>(R.id.tvCpeLbl10)?.text = t("网络类型", "Net Type")
        findViewById<TextView>(R.id.tvCpeVal11)?.text = data.wanIp
        findViewById<TextView>(R.id.tvCpeVal12)?.text = data.pci

        // Row 2: 频段 / RSRP / SINR
        findViewById<TextView>(R.id.tvCpeVal20)?.text = data.band
        findViewById<TextView>(R.id.tvCpeLbl20)?.text = t("频段", "Band")
        findViewById<TextView>(R.id.tvCpeVal21)?.text = data.rsrp
        findViewById<TextView>(R.id.tvCpeVal22)?.text = data.sinr

        // 标题
        findViewById<TextView>(R.id.tvCpeTitle)?.text = "● ${t("路由器状态", "Router Status")}"
    }

    // 刷新计时与两个 IP 卡片
    private fun refreshUI() {
        // Live time comes from elapsedRealtime while monitoring; after a stop the frozen
        // finalDuration is shown instead.
        val duration = if (PingEngine.isMonitoring) {
            SystemClock.elapsedRealtime() - PingEngine.startRealTime
        } else {
            finalDuration
        }
        // Hours are not wrapped. Example: 3 725 000 ms gives 01:02:05, and 100 hours shows as 100.
        val s = (duration / 1000) % 60; val m = (duration / 60000) % 60; val h = (duration / 3600000)
        findViewById<TextView>(R.id.tvTimer).text =
            "${t("累计时长", "Duration")}  ${"%02d:%02d:%02d".format(h, m, s)}"

        // 监测中显示解析后的地址，否则显示输入框内容
        val inputIp1 = findViewById<EditText>(R.id.etGatewayIp).text.toString()
        val inputIp2 = findViewById<EditText>(R.id.etExternalIp).text.toString()
        // While monitoring the card shows what is actually being pinged, not the field, whose text
        // can differ from the resolved address.
        val finalIp1 = if (PingEngine.isMonitoring) PingEngine.resolvedIp1 else inputIp1
        val finalIp2 = if (PingEngine.isMonitoring) {
            // 显示名与解析地址不同时，一起显示
            if (PingEngine.displayTarget2.isNotEmpty() && PingEngine.displayTarget2 != PingEngine.resolvedIp2) {
                "${PingEngine.displayTarget2} (${PingEngine.resolvedIp2})"
            } else PingEngine.resolvedIp2
        } else {
            inputIp2
        }

        // The first call fills target 1's card and the second fills target 2's card, each with its
        // own unit views.
        updateIpCard(
            findViewById(R.id.tvTitleIp1), PingEngine.ip1Data,
            findViewById(R.id.unit_g_s), findViewById(R.id.unit_g_l), findViewById(R.id.unit_g_r),
            findViewById(R.id.g_delay), finalIp1, "1"
        )
        updateIpCard(
            findViewById(R.id.tvTitleIp2), PingEngine.ip2Data,
            findViewById(R.id.unit_e_s), findViewById(R.id.unit_e_l), findViewById(R.id.unit_e_r),
            findViewById(R.id.e_delay), finalIp2, "2"
        )
    }

    // 填充单个 IP 卡片：发送/丢失/丢包率与响应时间，按丢包率着色
    private fun updateIpCard(
        tvTitle: TextView?, stats: PingStats, uS: View, uL: View, uR: View,
        tvDelay: TextView, ip: String, idx: String
    ) {
        // Loss colours: grey only before the first run while nothing was sent, red above 5%,
        // orange above 1%, and green otherwise. Example: 3 lost of 100 is 3%, orange; exactly 5.0%
        // is still orange.
        tvTitle?.text = "IP $idx  $ip"
        val lossPct = if (stats.sent > 0) stats.lost.toDouble() / stats.sent * 100 else 0.0
        val color = when {
            isFirstLaunch && stats.sent == 0 -> Color.parseColor("#AEA9B1")
            lossPct > 5.0 -> Color.RED
            lossPct > 1.0 -> Color.parseColor("#FF9500")
            else -> Color.parseColor("#34C759")
        }
        // The counters and the loss percentage share the loss colour, and so does the response
        // line.
        uS.findViewById<TextView>(R.id.tvValue).apply { text = stats.sent.toString(); setTextColor(color) }
        uL.findViewById<TextView>(R.id.tvValue).apply { text = stats.lost.toString(); setTextColor(color) }
        uR.findViewById<TextView>(R.id.tvValue).apply { text = "%.1f%%".format(lossPct); setTextColor(color) }
        uS.findViewById<TextView>(R.id.tvLabel).text = t("已发送", "Sent")
        uL.findViewById<TextView>(R.id.tvLabel).text = t("丢包数", "Lost")
        uR.findViewById<TextView>(R.id.tvLabel).text = t("丢包率", "Loss %")
        // The average is total over replies; 0.0 is shown when nothing replied.
        val avg = if (stats.count > 0) stats.total / stats.count else 0.0
        tvDelay.text = "${t("响应", "Resp")}: Min:${"%.1f".format(stats.min)} Max:${"%.1f".format(stats.max)} Ave:${"%.1f".format(avg)} ms"
        tvDelay.setTextColor(color)
    }

    // 启用/禁用配置输入框
    private fun toggleInputs(enabled: Boolean) {
        // Disabled inputs are also faded to half opacity so the locked configuration is visible.
        for (id in listOf(
            R.id.etDeviceName,
            R.id.etTotalCount,
            R.id.etGatewayIp,
            R.id.etExternalIp
        )) {
            val v = findViewById<EditText>(id)
            v.isEnabled = enabled; v.alpha = if (enabled) 1.0f else 0.5f
        }
    }

    /**
     * Unknown states give an empty text.
     */
    private fun getStatusText(state: Int) = when (state) {
        0 -> t(
            "监测中",
            "Monitoring"
        ); 1 -> t(
        "网络正常",
        "Network Normal"
    ); 2 -> t(
        "网络波动中",
        "Fluctuating"
    ); 3 -> t(
        "无网络连接",
        "Network Disconnected"
    ); else -> ""
    }

    private fun getStatusColor(state: Int) = when (state) {
        // Unknown states are grey, which matches the idle colour.
        0 -> Color.parseColor("#0A84FF"); 1 -> Color.parseColor(
        "#34C759"
    ); 2 -> Color.parseColor("#FF9500"); 3 -> Color.RED; else -> Color.parseColor(
        "#8E8E93"
    )
    }

    // ── 截图数据组装 ──────────────────────────────────────────────────────────
    // 从当前 UI 与 PingEngine 收集截图所需的全部数据
    private fun buildScreenshotData(): ScreenshotData {
        // Everything is read from the views or PingEngine at capture time, so the image shows what
        // is on screen right then.
        val deviceName = findViewById<EditText>(R.id.etDeviceName)?.text?.toString() ?: ""
        val countText = findViewById<EditText>(R.id.etTotalCount)?.text?.toString() ?: "0"

        // 网络环境
        val netEnv = findViewById<TextView>(R.id.tvNetEnv)?.text?.toString() ?: ""
        val gateway = findViewById<EditText>(R.id.etGatewayIp)?.text?.toString() ?: ""
        val external = findViewById<EditText>(R.id.etExternalIp)?.text?.toString() ?: ""

        // 网络详情卡：SSID 去掉零宽空格、徽章、非空参数
        val rawSsid = findViewById<TextView>(R.id.tvNetSsid)?.text?.toString() ?: ""
        // Removes the zero-width spaces that bindNetworkDetailCard added after hyphens.
        val ssid = rawSsid.replace("\u200B", "")
        val badge = findViewById<TextView>(R.id.tvNetBadge)?.text?.toString() ?: ""
        val params = mutableListOf<Pair<String, String>>()
        listOf(R.id.tvNetP1Val, R.id.tvNetP2Val, R.id.tvNetP3Val, R.id.tvNetP4Val).forEachIndexed { i, vid ->
            val lids = listOf(R.id.tvNetP1Lbl, R.id.tvNetP2Lbl, R.id.tvNetP3Lbl, R.id.tvNetP4Lbl)
            val v = findViewById<TextView>(vid)?.text?.toString() ?: ""
            val l = findViewById<TextView>(lids[i])?.text?.toString() ?: ""
            // Cells holding "--" or nothing are dropped, so the image lists only real parameters.
            if (v.isNotBlank() && v != "--") params += v to l
        }

        // 路由器卡数据
        val routerData = if (cpeDataLoaded) CpeStatusManager.getCachedData(currentCpeGatewayIp())?.first else null

        // 监测状态 & 计时
        val statusText = findViewById<TextView>(R.id.tvStatus)?.text?.toString() ?: ""
        // Falls back to grey if the status view is missing or cannot be read.
        val statusColor = try {
            findViewById<TextView>(R.id.tvStatus)?.currentTextColor ?: Color.parseColor("#8E8E93")
        } catch (_: Exception) { Color.parseColor("#8E8E93") }
        val timerText = findViewById<TextView>(R.id.tvTimer)?.text?.toString() ?: ""
        // The outage time uses the same HH:mm:ss format as formatDeadTime.
        val outageText = if (lastDeadTime > 0L) {
            val cal = Calendar.getInstance().apply { timeInMillis = lastDeadTime }
            val tstr = "%02d:%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
            (if (prefs.isEnglish) "Last out " else "最近断网 ") + tstr
        } else null

        // PING 统计
        val i1 = PingEngine.ip1Data; val i2 = PingEngine.ip2Data
        val loss1 = if (i1.sent > 0) (i1.lost.toDouble() / i1.sent) * 100 else 0.0
        val loss2 = if (i2.sent > 0) (i2.lost.toDouble() / i2.sent) * 100 else 0.0
        val avg1 = if (i1.count > 0) i1.total / i1.count else 0.0
        val avg2 = if (i2.count > 0) i2.total / i2.count else 0.0

        val ipLabel1 = findViewById<TextView>(R.id.tvTitleIp1)?.text?.toString() ?: "IP 1"
        val ipLabel2 = findViewById<TextView>(R.id.tvTitleIp2)?.text?.toString() ?: "IP 2"

        // Missing samples become -1.0, the same negative marker that bindCurveLatest treats as no
        // reply. With the curve turned off, both lists are empty.
        val ss1 = if (AdvancedFeaturesManager.isPingCurveEnabled()) PingEngine.sampleBuffer1.realtimeSnapshot().map { it ?: -1.0 } else emptyList()
        val ss2 = if (AdvancedFeaturesManager.isPingCurveEnabled()) PingEngine.sampleBuffer2.realtimeSnapshot().map { it ?: -1.0 } else emptyList()

        return ScreenshotData(
            deviceName, countText, netEnv, gateway, external,
            ssid, badge, params, routerData,
            statusText, statusColor, outageCount, timerText, outageText, isMonitorLocked,
            ipLabel1, i1.sent, i1.lost, loss1, i1.min, i1.max, avg1,
            ipLabel2, i2.sent, i2.lost, loss2, i2.min, i2.max, avg2,
            ss1, ss2,
            prefs.isEnglish
        )
    }

    private fun updateLanguageUI() {
        // The button shows the language it switches to, not the current one.
        findViewById<TextView>(R.id.tvLangSwitch)?.text = if (prefs.isEnglish) "中文" else "English"
        findViewById<TextView>(R.id.tvConfigTitle)?.text = t("监测配置", "Monitoring Config")
        findViewById<TextView>(R.id.tvDeviceNameLabel)?.text = t("设备名称", "Device Name")
        findViewById<TextView>(R.id.tvPingCountLabel)?.text = t("PING 次数 (0为无限)", "PING Count (0 for infinite)")
        findViewById<TextView>(R.id.tvIp1Label)?.text = t("地址1 (荐网关)", "Addr 1 (Gateway)")
        findViewById<TextView>(R.id.tvIp2Label)?.text = t("地址2 (自定义)", "Addr 2 (Custom)")
        findViewById<Button>(R.id.btnExport)?.text = t("下载记录", "Check Record")
        // 实时延迟曲线卡标题
        findViewById<TextView>(R.id.tvLiveCurveTitle)?.text = t("实时延迟", "Live Latency")

        findViewById<Button>(R.id.btnAction).apply {
            // Button states: idle shows Start in blue, a loop shows its round, and a single run
            // shows Stop. A loop that is between rounds still shows the loop label.
            if (!PingEngine.isMonitoring && !isLoopMonitoring) {
                text = t("开始监测", "Start Monitoring")
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0A84FF"))
            } else if (isLoopMonitoring) {
                text = t("停止循环 · 第${loopCycleCount}次", "Stop Loop · Round $loopCycleCount")
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this@MainActivity, R.color.button_gray)
                )
            } else {
                text = t("停止监测", "Stop Monitoring")
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this@MainActivity, R.color.button_gray)
                )
            }
        }
        // A detected brand rebuilds the device name in the new language, replacing any text typed
        // into the field. A saved name leaves the brand null and is kept.
        if (autoRouterBrand != null) {
            val brand = autoRouterBrand!!
            findViewById<EditText>(R.id.etDeviceName).setText(t("我的 $brand 路由器", "My $brand Router"))
        }
        // Redraws the network card and detail texts in the new language. updateNetworkEnvDisplay
        // never calls back here, so there is no loop.
        updateNetworkEnvDisplay()
        refreshStatusDisplay()
        refreshUI()
    }
}
