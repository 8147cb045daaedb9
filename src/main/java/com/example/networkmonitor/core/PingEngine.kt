/*
 * Monitors reachability of two hosts once per second, probing each with a single ICMP ping and,
 * when that fails, a parallel TCP connect across five ports, both sharing one 1500 ms budget per
 * tick. startMonitoring resets the shared state, locks onto the transport of the current default
 * network, takes a wake lock, pre-resolves both hosts and starts a one-thread scheduler. Each tick
 * either fast-fails as a double loss when the locked transport is gone, or hands both probes to a
 * cached thread pool. Every result passes through applyResult, which commits results in tick order
 * into the stats, sample buffers, IP2 text log and net-state machine, then posts the UI callback
 * and widget broadcast to the main thread. startMonitoring does nothing while a run is active, so
 * stopMonitoring must come first.
 */
package com.example.networkmonitor.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.example.networkmonitor.utils.DebugLogger
import com.example.networkmonitor.utils.PingSampleBuffer
import com.example.networkmonitor.widget.PingWidgetProvider
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

object PingEngine {
    private const val TAG = "NetMonPing"

    // -----------------------
    // 调度 + ApplicationScope
    // -----------------------
    // 独立 ScheduledExecutorService 驱动 tick，不受主线程阻塞影响；
    // appContext 存 applicationContext 避免 Activity 内存泄漏。

    private var scheduler: ScheduledExecutorService? = null
    /**
     * Shared by the DNS pre-resolve, each tick's wrapper task, both probes and every TCP port
     * attempt. A cached pool adds threads instead of queueing, so in the worst case one tick has
     * up to 13 tasks in flight: 1 wrapper, 2 probes and 5 ports for each probe.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Runs the tick UI callback, the widget broadcast, onAutoFinish and onDeadConfirmed on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null

    // 单 tick 探测预算（ms）
    private const val PROBE_BUDGET_MS = 1500L
    // TCP 兜底单端口超时上限（ms）
    private const val TCP_PORT_TIMEOUT_MS = 800L

    // ping状态
    var totalLimitCount = 0
    var startRealTime = 0L
    var isMonitoring = false
    /**
     * Reset to 0 at start. updateStatusLogic sets it to 1 after a pass streak, to 2 after 3 to 7
     * losses and to 3 at the dead threshold.
     */
    var currentNetState = 0

    /**
     * Invoked on the main thread once ip2Data.sent reaches totalLimitCount. startMonitoring never
     * clears it, so it carries over between runs.
     */
    var onAutoFinish: (() -> Unit)? = null

    var consecutivePass = 0
    var consecutiveLoss = 0
    /**
     * Wall-clock ms of the first loss in the current streak. It is set back to 0 once a dead
     * confirmation has used it.
     */
    var streakStartTime = 0L
    /**
     * Receives streakStartTime when a streak is confirmed dead. startMonitoring sets this to null,
     * so it must be assigned after each start.
     */
    var onDeadConfirmed: ((Long) -> Unit)? = null

    // 缓存两个ip的ping数据类，方便外部读取UI
    val ip1Data = PingStats()
    val ip2Data = PingStats()
    /**
     * Gets one line per committed tick and is cleared only by startMonitoring, so it grows for the
     * whole run.
     */
    val detailedIp2Log = mutableListOf<String>()

    val sampleBuffer1 = PingSampleBuffer()
    val sampleBuffer2 = PingSampleBuffer()

    // 唤醒锁，防止 CPU 休眠
    private var wakeLock: PowerManager.WakeLock? = null

    // 目标地址
    var resolvedIp1 = ""
    /**
     * Replaced by the resolved address once pre-resolve succeeds. displayTarget2 keeps the text
     * the caller passed in.
     */
    var resolvedIp2 = ""
    var displayTarget2 = ""

    // === [网络接口锁定] 进监测时锁定初始网络（WiFi/蜂窝/以太网），切走或失联则快速失败 ===
    // 锁定在监测启动时 `activeNetwork` 的 transport 上（`TRANSPORT_WIFI/CELLULAR/ETHERNET`）；
    // 每秒 tick 只看"锁定的那类 transport 当前还在不在"来判可用——其它类型出现/消失都不影响。
    @Volatile internal var isNetworkAvailable: Boolean = true
    /**
     * TRANSPORT_NONE means the default network had none of Wi-Fi, cellular or Ethernet at start.
     * Any of the three then counts as available.
     */
    @Volatile internal var requiredTransport: Int = TRANSPORT_NONE
    private const val TRANSPORT_NONE = -1
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * If registration throws, the transport lock may already be set with no callback registered;
     * the per-tick refresh still keeps isNetworkAvailable current.
     */
    private fun registerNetworkCallback(ctx: Context) {
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // 监测启动时把当前默认网络 transport 作为锁定目标；之后只盯同一 transport 的可用性
            val initialCaps = cm.getNetworkCapabilities(cm.activeNetwork)
            requiredTransport = pickRequiredTransport(initialCaps)
            isNetworkAvailable = isRequiredNetworkAvailable(initialCaps)
            Log.i(TAG, "[network.start] required=${transportName(requiredTransport)} available=$isNetworkAvailable active=${describeCaps(initialCaps)}")

            val cb = object : ConnectivityManager.NetworkCallback() {
                // Every event re-queries activeNetwork instead of trusting the Network argument,
                // so availability always reflects the current default network.
                override fun onAvailable(network: Network) { updateNetworkAvailability(cm, "onAvailable") }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    updateNetworkAvailability(cm, "onCapabilitiesChanged")
                }
                override fun onLost(network: Network) { updateNetworkAvailability(cm, "onLost") }
                override fun onUnavailable() {
                    // The only path that sets the flag without re-reading capabilities.
                    isNetworkAvailable = false
                    Log.w(TAG, "[network.callback] event=onUnavailable required=${transportName(requiredTransport)} available=false")
                }
            }
            // registerDefaultNetworkCallback 自动跟随"当前默认网络"，Wifi↔蜂窝切换无需重注册
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (e: Exception) {
            DebugLogger.logEvent("NetworkCallback register failed: ${e.message}")
        }
    }

    /**
     * Called at the start of every tick. With no ConnectivityManager the tick is treated as
     * offline and fast-fails.
     */
    private fun refreshNetworkAvailabilityForTick() {
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            isNetworkAvailable = false
            Log.w(TAG, "[network.tick] connectivityManager=null required=${transportName(requiredTransport)} available=false")
            return
        }
        updateNetworkAvailability(cm, "tick")
    }

    /**
     * Example: the lock is WIFI and the default network moves to cellular. caps then shows only
     * CELLULAR, the flag turns false and ticks fast-fail, even though the device is still online.
     */
    private fun updateNetworkAvailability(cm: ConnectivityManager, event: String) {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        isNetworkAvailable = isRequiredNetworkAvailable(caps)
        val level = if (isNetworkAvailable) Log.DEBUG else Log.WARN
        Log.println(level, TAG, "[network.$event] required=${transportName(requiredTransport)} available=$isNetworkAvailable active=${describeCaps(caps)}")
    }

    /**
     * Priority is Wi-Fi, then cellular, then Ethernet. caps with none of the three, or null, give
     * TRANSPORT_NONE.
     */
    private fun pickRequiredTransport(caps: android.net.NetworkCapabilities?): Int {
        if (caps == null) return TRANSPORT_NONE
        return when {
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> android.net.NetworkCapabilities.TRANSPORT_WIFI
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> android.net.NetworkCapabilities.TRANSPORT_CELLULAR
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> android.net.NetworkCapabilities.TRANSPORT_ETHERNET
            else -> TRANSPORT_NONE
        }
    }

    /**
     * A null caps, meaning no default network, always counts as unavailable, whatever the lock is.
     */
    private fun isRequiredNetworkAvailable(caps: android.net.NetworkCapabilities?): Boolean {
        if (caps == null) return false
        return when (requiredTransport) {
            android.net.NetworkCapabilities.TRANSPORT_WIFI -> caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
            android.net.NetworkCapabilities.TRANSPORT_CELLULAR -> caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
            android.net.NetworkCapabilities.TRANSPORT_ETHERNET -> caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
            else -> caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }

    private fun transportName(transport: Int): String = when (transport) {
        android.net.NetworkCapabilities.TRANSPORT_WIFI -> "WIFI"
        android.net.NetworkCapabilities.TRANSPORT_CELLULAR -> "CELLULAR"
        android.net.NetworkCapabilities.TRANSPORT_ETHERNET -> "ETHERNET"
        else -> "NONE"
    }

    /**
     * Used only for log text.
     */
    private fun describeCaps(caps: android.net.NetworkCapabilities?): String {
        if (caps == null) return "null"
        val transports = mutableListOf<String>()
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) transports += "WIFI"
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) transports += "CELLULAR"
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) transports += "ETHERNET"
        val internet = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val notSuspended = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        return "transports=${transports.joinToString("|").ifBlank { "none" }},internet=$internet,validated=$validated,notSuspended=$notSuspended"
    }

    /**
     * With no appContext the callback is not unregistered, but the field is still cleared.
     */
    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        try {
            val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(cb)
        } catch (_: Exception) { }
        networkCallback = null
    }

    private var onTickCallback: (() -> Unit)? = null

    // tick 节拍与按序提交状态
    private var lastTickAtMs = 0L
    private var tickSeq = 0L
    /**
     * Last idx given to a tick, counting from 1. This keeps it in step with nextApplySeq so the
     * first result commits straight away.
     */
    private var dispatchedSeq = 0
    private var nextApplySeq = 1
    /**
     * Results that arrived ahead of nextApplySeq, keyed by idx. Guarded by the object's monitor.
     */
    private val pendingApply = HashMap<Int, Pair<Double?, Double?>>()
    // 每次 startMonitoring 递增；上一轮仍在途的探测结果按它丢弃
    private var runSeq = 0

    /**
     * The order matters. State is reset and the run token bumped before the network lock and
     * scheduler start, so the first tick sees a clean state and the correct transport.
     */
    fun startMonitoring(
        context: Context,
        ip1: String,
        ip2: String,
        countLimit: Int,
        onTick: () -> Unit
    ) {
        if (isMonitoring) return
        isMonitoring = true
        // The application context is used later for the tick refresh, the widget intent and
        // unregistering.
        appContext = context.applicationContext

        ip1Data.reset()
        ip2Data.reset()
        sampleBuffer1.reset()
        sampleBuffer2.reset()
        detailedIp2Log.clear()
        consecutivePass = 0
        consecutiveLoss = 0
        currentNetState = 0
        // A value of 0 or less means no limit, because both limit checks require totalLimitCount >
        // 0.
        totalLimitCount = countLimit
        startRealTime = SystemClock.elapsedRealtime()
        streakStartTime = 0L
        onDeadConfirmed = null

        displayTarget2 = ip2

        // 先用原始地址，后台预解析完成后替换为 IP
        resolvedIp1 = ip1
        // Until pre-resolve finishes, probes pass the raw string, and ping and Socket resolve it
        // themselves.
        resolvedIp2 = ip2

        // 监测数据重置后，把"上一轮"的网络状态也复位，避免 callback 已回调了"离线"但 tick 还没机会刷新
        isNetworkAvailable = true
        // 每个 tick 结果提交后刷新 UI 的回调
        onTickCallback = onTick

        // tick 调度器复位：丢弃上一次未完成的结果（重新启动监测）
        lastTickAtMs = 0L
        dispatchedSeq = 0
        // Locks the same monitor as the @Synchronized applyResult, so a late commit can't
        // interleave with the reset. The bumped runSeq makes results from an earlier run get
        // dropped.
        val run = synchronized(this) {
            nextApplySeq = 1
            pendingApply.clear()
            ++runSeq
        }

        // Registered before the first tick so that isNetworkAvailable already reflects the locked
        // transport.
        registerNetworkCallback(context.applicationContext)

        try {
            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "NetMon::GlobalPingLock"
            )
            // Held for at most 24 hours; stopMonitoring releases it earlier.
            wakeLock?.acquire(24 * 60 * 60 * 1000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 预解析 IP
        executor.execute {
            try {
                val addr1 = InetAddress.getByName(ip1)
                resolvedIp1 = addr1.hostAddress ?: ip1
                val addr2 = InetAddress.getByName(ip2)
                resolvedIp2 = addr2.hostAddress ?: ip2
            } catch (e: Exception) {
                DebugLogger.logEvent("DNS Pre-resolve failed: ${e.message}")
            }
        }

        // 独立调度器：scheduleAtFixedRate 保证节拍不被主线程阻塞、不被前一次 tick 挤压
        scheduler = Executors.newSingleThreadScheduledExecutor()
        // The first tick fires at once. The tick body returns quickly because probing is handed
        // off, so one thread keeps the 1000 ms cadence.
        scheduler?.scheduleAtFixedRate({
            if (!isMonitoring) return@scheduleAtFixedRate
            // With a limit of 10, ticks 1 to 10 dispatch and later ticks return here. The
            // scheduler keeps running until stopMonitoring.
            if (totalLimitCount > 0 && dispatchedSeq >= totalLimitCount) return@scheduleAtFixedRate

            // 每次 tick 重取一次 activeNetwork，校正 NetworkCallback 可能遗漏的状态变化
            refreshNetworkAvailabilityForTick()

            // Claimed before the offline branch, so every tick, fast-failed or not, sends exactly
            // one idx to applyResult and the in-order commit never stalls.
            val idx = ++dispatchedSeq
            val nowUptime = SystemClock.elapsedRealtime()
            // 节拍告警：与「期望 1000ms」对比，超 1300ms 即视为这次 tick 被延迟
            val last = lastTickAtMs
            if (last > 0L) {
                val interval = nowUptime - last
                // Example: ticks 1450 ms apart exceed 1300 and are logged as drift; 1200 ms is
                // not.
                if (interval > 1000L + 300L) {
                    Log.w(TAG, "[tick.drift] idx=$idx 实际间隔=${interval}ms（期望 1000ms）")
                }
            }
            lastTickAtMs = nowUptime
            tickSeq++

            // === [网络接口锁定] 离线快速失败 ===
            // 不做任何探测，按"两端均丢包"直接 apply 一次并 return，进统计。
            // 保持 1Hz tick 节拍，UI 计数连续走；恢复联网由下一个 tick 自然接上。
            if (!isNetworkAvailable) {
                Log.w(
                    TAG,
                    "[tick.fast-fail] idx=$idx required=${transportName(requiredTransport)} sent1=${ip1Data.sent} sent2=${ip2Data.sent}"
                )
                applyResult(idx, null, null, fastFail = true, run = run)
                return@scheduleAtFixedRate
            }

            // 提交预算：探测必须在 PROBE_BUDGET_MS 内返回，超时直接放弃（按丢包提交 null）
            val submitAt = SystemClock.elapsedRealtime()
            // The same deadline is given to both probes and both waits.
            val deadline = submitAt + PROBE_BUDGET_MS

            // 异步提交，立即返回，tick 线程不阻塞
            executor.execute {
                val future1 = executor.submit<ProbeOutcome> {
                    probe(resolvedIp1, "ip1", submitAt, deadline)
                }
                val future2 = executor.submit<ProbeOutcome> {
                    probe(resolvedIp2, "ip2", submitAt, deadline)
                }

                // Both probes were started together against the same deadline, so they share one
                // 1500 ms budget rather than getting 1500 ms each. The wait for ip2 only gets
                // whatever time is left after ip1's wait.
                val outcome1 = awaitProbe(future1, deadline, "ip1", idx)
                val outcome2 = awaitProbe(future2, deadline, "ip2", idx)

                // 按 idx 顺序提交结果，消除乱序
                applyResult(idx, outcome1?.rtt, outcome2?.rtt, fastFail = false, run = run)
            }
        }, 0L, 1000L, TimeUnit.MILLISECONDS)
    }

    /**
     * The flag is cleared first so that any tick still queued returns without dispatching. runSeq
     * changes only at the next start.
     */
    fun stopMonitoring() {
        isMonitoring = false
        scheduler?.shutdownNow()
        scheduler = null
        // Main-thread runnables already posted read this field when they run, so they find no
        // callback.
        onTickCallback = null
        // 丢弃尚未按序提交的结果
        synchronized(this) { pendingApply.clear() }
        unregisterNetworkCallback()
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // -----------------------
    // apply 集中化 + 乱序收敛
    // -----------------------
    // 所有写 ip1Data/ip2Data/sampleBuffer 的路径都收敛到这里。
    // 结果先按 idx 暂存，再从 nextApplySeq 起依次提交；早到者等慢者到齐后再统一按序推进，
    // 不阻塞 tick 线程。
    @Synchronized
    private fun applyResult(idx: Int, r1: Double?, r2: Double?, fastFail: Boolean, run: Int) {
        // Results arrive from several threads, both the fast-fail tick thread and the probe
        // workers, and in any order. They are parked by idx and committed only as an unbroken run
        // from nextApplySeq. For example, if 4 and 5 are parked while 3 is still out, nothing
        // commits until 3 lands, then 3, 4 and 5 commit in one pass. Every dispatched idx must
        // reach this method exactly once, or every later result stays parked. A result of an
        // earlier run, still in flight at a restart, is dropped.
        if (run != runSeq) return
        pendingApply[idx] = r1 to r2
        while (pendingApply.containsKey(nextApplySeq)) {
            val pair = pendingApply.remove(nextApplySeq) ?: break
            // commitOne runs while the monitor is held, so commits happen one at a time on
            // whichever thread completed the run.
            commitOne(nextApplySeq++, pair.first, pair.second)
        }
    }

    /**
     * Order per commit: stats, IP2 text log, sample buffers, net state, then one main-thread post.
     */
    private fun commitOne(idx: Int, r1: Double?, r2: Double?) {

        ip1Data.update(r1)
        ip2Data.update(r2)

        // The timestamp is taken at commit time, so a result that waited in pendingApply is
        // stamped later than its probe.
        val logTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        // String.format uses the default locale, so the decimal separator follows device settings.
        val rawResult = if (r2 != null) {
            "[$logTime] 64 bytes from ${resolvedIp2}: time=${String.format("%.3f", r2)} ms"
        } else {
            "[$logTime] Request timeout"
        }
        detailedIp2Log.add(rawResult)

        Log.d(TAG, "[tick.result] idx=$idx required=${transportName(requiredTransport)} res1=$r1 res2=$r2 sent1=${ip1Data.sent} sent2=${ip2Data.sent}")

        // sample buffer 入队也按 idx 顺序
        sampleBuffer1.add(r1)
        sampleBuffer2.add(r2)

        // Only the ip2 result drives the state machine.
        updateStatusLogic(r2)

        mainHandler.post {
            // UI 回调
            onTickCallback?.invoke()

            // 通知 Widget 同步最新数据
            val widgetIntent = Intent(appContext, PingWidgetProvider::class.java).apply {
                action = "ACTION_SYNC_PING_WIDGET_GLOBAL"
            }
            appContext?.sendBroadcast(widgetIntent)

            // 达到次数上限时自动结束
            if (totalLimitCount > 0 && ip2Data.sent >= totalLimitCount) {
                onAutoFinish?.invoke()
            }
        }
    }

    /**
     * Example with ip2Data.sent above 3: losses 3 to 7 give state 2. The 8th loss gives state 3
     * and fires onDeadConfirmed once; further losses return early. While sent is at most 3, three
     * losses go straight to 3 with no callback. Passes need 3 in a row while sent is at most 3,
     * otherwise 5. A single pass clears the loss count but leaves the state alone, so state 2
     * followed by 4 passes stays 2 and the 5th pass sets 1.
     */
    private fun updateStatusLogic(res2: Double?) {
        if (res2 != null) {
            consecutivePass++
            consecutiveLoss = 0

            if (ip2Data.sent <= 3) {
                if (consecutivePass >= 3) currentNetState = 1
            } else {
                if (consecutivePass >= 5) currentNetState = 1
            }

        } else {

            consecutiveLoss++
            consecutivePass = 0

            // 新一轮断网开始记录
            if (consecutiveLoss == 1) {
                // Wall-clock epoch ms, unlike the elapsedRealtime used for ticks, so the callback
                // gets a real time.
                streakStartTime = System.currentTimeMillis()
            }

            // ===== 刚开始 ping 阶段 =====
            if (ip2Data.sent <= 3) {

                if (consecutiveLoss >= 3) {
                    currentNetState = 3
                }

                return
            }

            // ===== 已超过3次 =====

            // 防止在 DEAD 状态中途重复触发
            if (currentNetState == 3) {
                return
            }

            if (consecutiveLoss >= 8) {

                currentNetState = 3

                if (streakStartTime > 0L) {

                    val startTimestamp = streakStartTime

                    // Cleared before the post so a second confirmation needs a new streak.
                    streakStartTime = 0L

                    onDeadConfirmed?.let {

                        // The captured value is passed, so later resets of streakStartTime don't
                        // affect it.
                        mainHandler.post {
                            it(startTimestamp)
                        }
                    }
                }

            } else if (consecutiveLoss >= 3) {

                currentNetState = 2
            }
        }
    }

    // === 单次探测结果：rtt 为 null 表示该探测线程全程丢包（ICMP + TCP 兜底都没返回） ===
    // 诊断字段：via='icmp'|'tcp'|'none'（标记 rtt 来自哪条通道），
    // queueDelayMs=submit 到 worker 真正启动的延迟（偏大说明线程池饱和）；
    // durationMs/icmpMs/tcpMs=各通道耗时，配合 logcat tag=NetMonPing 一眼定位慢在 ICMP 还是 TCP。
    private class ProbeOutcome(
        val rtt: Double?,
        val via: String,
        val queueDelayMs: Long,
        val durationMs: Long,
        val icmpMs: Long,
        val tcpMs: Long
    )

    // -----------------------
    // ICMP 探测 + TCP 端口兜底
    // -----------------------
    // submitAtMs=tick 提交时刻（SystemClock.elapsedRealtime）；deadlineMs=本 tick 总预算截止时刻。
    // 入口记录 queueDelayMs（区分"线程池饱和排队延迟"vs"探测本身慢"），
    // ICMP 跑完后用 deadline 算剩余预算，不足时跳过 TCP 兜底直接返回 rtt=null。
    // 完成后写一条 logcat：tag=NetMonPing，便于 `adb logcat -s NetMonPing` 一眼定位慢在排队 / ICMP / TCP。
    private fun probe(host: String, tag: String, submitAtMs: Long, deadlineMs: Long): ProbeOutcome {
        val start = SystemClock.elapsedRealtime()
        val queueDelay = start - submitAtMs      // 入队到真正开跑的延迟；>150ms 提示线程池饱和
        if (queueDelay > 150L) {
            Log.w(TAG, "[probe.$tag] 排队延迟=${queueDelay}ms host=$host（线程池饱和，探测被推迟启动）")
        }

        val icmpStart = SystemClock.elapsedRealtime()
        /**
         * Blocks until the ping process closes its output, bounded by its -W 1 wait plus process
         * start.
         */
        val icmpRtt = icmpPing(host)
        val icmpMs = SystemClock.elapsedRealtime() - icmpStart
        if (icmpRtt != null) {
            return ProbeOutcome(icmpRtt, via = "icmp", queueDelayMs = queueDelay,
                durationMs = SystemClock.elapsedRealtime() - start, icmpMs = icmpMs, tcpMs = 0L)
        }

        // ICMP 失败：检查 tick 剩余预算再决定是否走 TCP 兜底。
        // 留 100ms 余量给收尾/统计，避免逼近 deadline 拖 tick 节拍。
        val remainBudget = (deadlineMs - SystemClock.elapsedRealtime()) - 100L
        /**
         * Example, ignoring queue delay: ICMP fails after 1100 ms, so the remainder is 1500 − 1100
         * − 100 = 300, and TCP runs with 300 ms. After 1300 ms the remainder is 100, below 150, so
         * TCP is skipped.
         */
        if (remainBudget < 150L) {
            Log.w(TAG, "[probe.$tag] icmp 耗尽预算（icmp=${icmpMs}ms 剩余=${remainBudget}ms）→ 跳过 TCP 兜底")
            return ProbeOutcome(null, via = "none", queueDelayMs = queueDelay,
                durationMs = SystemClock.elapsedRealtime() - start, icmpMs = icmpMs, tcpMs = 0L)
        }

        val tcpStart = SystemClock.elapsedRealtime()
        /**
         * Example: ICMP fails after 50 ms, so the remainder is 1350, which is capped to 800 per
         * port.
         */
        val tcpRtt = tcpPingMultiPort(host, remainBudget.coerceAtMost(TCP_PORT_TIMEOUT_MS))
        val tcpMs = SystemClock.elapsedRealtime() - tcpStart
        return ProbeOutcome(tcpRtt, via = if (tcpRtt != null) "tcp" else "none",
            queueDelayMs = queueDelay, durationMs = SystemClock.elapsedRealtime() - start,
            icmpMs = icmpMs, tcpMs = tcpMs)
    }

    // 收敛 await 与"假丢包"高可见度日志：
    // - 成功：Log.d 显示 via=icmp|tcp 以及各通道耗时
    // - 丢包：Log.w 显示是"真丢包"（none）还是"预算耗尽提前中止"，附带 icmpMs/tcpMs 定位慢在哪条通道
    //
    // 注意：cancel(true) 打断不了阻塞 I/O，超时的探测线程仍会占用线程池；
    // 但 tick 不再硬等 future，丢包按 deadline 判定。
    private fun awaitProbe(task: Future<ProbeOutcome>, deadlineMs: Long, tag: String, tickIndex: Int): ProbeOutcome? {
        // Because the deadline is shared, ip2's wait gets only what is left after ip1's wait. A
        // budget cut, a timeout or an exception gives null, and a real loss gives an outcome with
        // null rtt. The caller reads only rtt, so all of these count as loss.
        val remaining = deadlineMs - SystemClock.elapsedRealtime()
        return try {
            if (remaining <= 0L) {
                task.cancel(true)
                Log.w(TAG, "[probe.$tag] idx=$tickIndex 结果=假丢包(budget-cut) 剩余预算已耗尽")
                null
            } else {
                val out = task.get(remaining, TimeUnit.MILLISECONDS)
                if (out.rtt == null) {
                    Log.w(TAG, "[probe.$tag] idx=$tickIndex 结果=真丢包(none) icmp=${out.icmpMs}ms tcp=${out.tcpMs}ms 排队=${out.queueDelayMs}ms")
                } else {
                    Log.d(TAG, "[probe.$tag] idx=$tickIndex via=${out.via} rtt=${out.rtt}ms 耗时=${out.durationMs}ms 排队=${out.queueDelayMs}ms")
                }
                out
            }
        } catch (e: TimeoutException) {
            // deadlineMs 后 task.get 仍未返回，本 tick 按丢包处理。
            // 此时 cancel(true) 大概率无效（阻塞 I/O 不可中断），探测线程仍占着池。
            task.cancel(true)
            Log.w(TAG, "[probe.$tag] idx=$tickIndex 结果=假丢包(budget-cut) 探测超 ${PROBE_BUDGET_MS}ms 仍未返回（注意：cancel 打断不了阻塞 I/O，线程仍在跑）")
            null
        } catch (e: Exception) {
            // 线程池关闭/中断：放弃本 tick 的探测结果，不让异常逃出顺序收敛线程
            task.cancel(true)
            Log.w(TAG, "[probe.$tag] idx=$tickIndex 结果=异常 ${e.javaClass.simpleName}:${e.message}")
            null
        }
    }

    /**
     * Takes the first "time=" up to " ms". For example, "time=12.3 ms" gives 12.3. Output with no
     * "time=" (timeout or unresolvable host) or non-numeric text gives null. The exit code is not
     * checked.
     */
    private fun icmpPing(host: String): Double? {
        var process: Process? = null
        return try {
            // -W 1：1s 超时，避免 ping 自身占满 PROBE_BUDGET_MS 预算
            process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-W", "1", "-n", host))
            val output = process.inputStream.bufferedReader().use { it.readText() }
            if (output.contains("time=")) {
                output.substringAfter("time=").substringBefore(" ms").toDoubleOrNull()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            // 关闭输出流不会终止 ping 子进程，需显式 destroy，避免泄漏
            try { process?.destroy() } catch (_: Exception) {}
        }
    }

    private fun tcpPingMultiPort(host: String, budgetMs: Long): Double? {
        // TCP 兜底：5 端口并发，首个成功端口即返回，总耗时不超过 timeoutMs。
        // 单端口超时用入参 budgetMs（tick 剩余预算，夹在 150~800ms），
        // 避免 ICMP 失败后 TCP 再阻塞 800ms 把 tick 挤到 2s+。
        val tcpPorts = intArrayOf(80, 443, 53, 22, 8080)
        // Example: a budget of 300 stays 300. probe only calls with at least 150, so the lower
        // clamp guards other callers.
        val timeoutMs = budgetMs.toInt().coerceIn(150, TCP_PORT_TIMEOUT_MS.toInt())
        val latch = CountDownLatch(1)
        val result = AtomicReference<Double?>(null)

        for (port in tcpPorts) {
            executor.execute {
                val rtt = tcpPingSinglePort(host, port, timeoutMs)
                if (rtt != null) {
                    // 第一个成功就写入并提前返回，不必等其它端口超时
                    if (result.compareAndSet(null, rtt)) {
                        latch.countDown()
                    }
                }
            }
        }
        // 等满 timeoutMs 兜底；正常路径 latch 命中会提前唤醒
        latch.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        // null when no port succeeded within timeoutMs. Port tasks still running may finish later,
        // but their results are ignored.
        return result.get()
    }

    /**
     * A refused connection counts as reachable, with the time to the refusal as the rtt. A timeout
     * is not a ConnectException, so it falls through to the generic catch and gives null.
     */
    private fun tcpPingSinglePort(host: String, port: Int, timeoutMs: Int): Double? {
        val socket = Socket()
        val start = System.nanoTime()
        return try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            val end = System.nanoTime()
            (end - start) / 1_000_000.0
        } catch (e: ConnectException) {
            // 拒绝连接说明目标可达；网络或主机不可达等其它连接失败按丢包
            val end = System.nanoTime()
            // This depends on the exception message text containing "refused"; any other
            // ConnectException message is treated as loss.
            if (e.message?.contains("refused", ignoreCase = true) == true) (end - start) / 1_000_000.0 else null
        } catch (_: Exception) {
            null
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }
}
