/*
 * Runs one network speed test at a time, as a singleton for the whole process. A region check
 * picks one of two paths. One probes a fixed set of mirror downloads. The other picks a
 * speedtest.net node, or falls back to Cloudflare. Each path then measures latency, ten seconds of
 * download and ten seconds of upload. Work runs on plain threads, OkHttp callbacks and
 * java.util.Timer tasks. Results reach callers through main-thread posts and the public
 * currentPing, currentDl, currentUl and currentPhase strings. The phases share isRunning as the
 * stop signal, selectedServer plus serverReadyLatch to hand over the chosen endpoint, and
 * activeCalls plus three timer fields that ceaseNetworkActivity tears down.
 */
package com.example.networkmonitor.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.example.networkmonitor.network.NetworkInfoCollector
import com.example.networkmonitor.utils.DebugLogger
import com.example.networkmonitor.widget.SpeedWidgetProvider
import java.io.IOException
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray

object SpeedTestEngine {

    /**
     * Used for the server list, the Ookla and Cloudflare pings and every download and upload
     * stream. The dispatcher allows 64 requests per host and 128 overall, so the 16 download or 8
     * upload streams run at once rather than queueing. Retries on connection failure are off, so a
     * failed stream is not quietly reissued.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = 64; maxRequests = 128 })
        .connectionPool(ConnectionPool(64, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // Dedicated client for IP detection — short timeouts
    private val ipDetectClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Calls that stopActiveCalls cancels. It is a synchronized list because OkHttp callback
     * threads, worker threads and timer threads add and remove entries at the same time.
     */
    private val activeCalls = Collections.synchronizedList(ArrayList<Call>())
    /**
     * Timers of the phase now running. Each phase start replaces them, and ceaseNetworkActivity
     * cancels whichever ones are current.
     */
    private var downloadTimer: java.util.Timer? = null
    private var uploadTimer: java.util.Timer? = null
    /** 当前阶段（下载/上传）10s 收尾定时器；停止时一并取消，免得它落到下一次测速上 */
    private var phaseEndTimer: java.util.Timer? = null
    /**
     * Stop flag that the read and write loops and the callback chains check. startTest and
     * measurePing set it true; ceaseNetworkActivity sets it false.
     */
    var isRunning = AtomicBoolean(true)

    /** 测速进行中为 true，停止或中途终止后为 false */
    var isTesting: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts to the main looper and returns at once, so callers get results asynchronously and in
     * the order they were posted.
     */
    private fun runOnMainThread(action: () -> Unit) {
        mainHandler.post { action() }
    }

    /** 提取 URL 的主机名，解析失败或为空时返回 null（仅用于日志展示） */
    internal fun httpHostFromUrl(url: String): String? {
        // A URISyntaxException from malformed input is caught and becomes null, as does a URI
        // whose host is missing or empty.
        return try {
            URI(url).host?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /** 报告用的节点显示名称（两种格式） */
    internal fun speedServerDisplayLabels(): Pair<String, String> {
        // The first element is the label formatted with false, the second with true. Callers
        // destructure the pair into node name and sponsor.
        return NetworkInfoCollector.formatServerNameForReport(false) to
                NetworkInfoCollector.formatServerNameForReport(true)
    }

    /**
     * Endpoint that runDownload and runUpload read after serverReadyLatch opens. If it is null or
     * has a latency of 9999, those phases finish without measuring.
     */
    var selectedServer: OfficialServer? = null

    /**
     * Display strings for the widget. currentPhase moves PING → DL → UL → IDLE, and in startTest's
     * flow each change is followed by a widget broadcast.
     */
    var currentPing = "--"
    var currentDl = "0.0"
    var currentUl = "0.0"
    var currentPhase = "IDLE"

    /** 本次测速实际使用的测量通道 */
    var measChannel: String = "UNSET"
        private set

    private var isChinaMode = false
    /**
     * Starts with a count of zero, so an await returns at once. measurePing swaps in a one-count
     * latch for its run; the field is replaced, never reset.
     */
    private var serverReadyLatch = CountDownLatch(0)

    // ==========================================
    // 入口总控
    // ==========================================
    fun startTest(
        context: Context,
        flowUi: SpeedTestFlowCallbacks? = null
    ) {
        // Guard against re-entry. A call is ignored while a test runs, and also after a run that
        // ended through onFullyComplete until stopAll clears the flag.
        if (isTesting) return
        isTesting = true

        isRunning.set(true)
        currentPhase = "PING"
        currentPing = "--"
        currentDl = "0.0"
        currentUl = "0.0"
        // Sends the widget provider an explicit broadcast with the global sync action. It is
        // called on each phase change and on every progress tick.
        fun sync() {
            val intent = Intent(context, SpeedWidgetProvider::class.java).apply {
                action = "ACTION_SYNC_SPEED_WIDGET_GLOBAL"
            }
            context.sendBroadcast(intent)
        }
        sync()

        // 基于设备国家码检测区域
        detectChinaRegion(context) { chinaMode ->
            if (!isRunning.get()) {
                currentPhase = "IDLE"
                isTesting = false
                sync()
                return@detectChinaRegion
            }
            isChinaMode = chinaMode
            DebugLogger.logEvent("SpeedTestEngine: region detected, isChinaMode=$chinaMode")

            if (chinaMode) {
                // Placeholder built from the first mirror. measureChinaPing replaces it with the
                // fastest live mirror when its probes succeed.
                selectedServer = OfficialServer(
                    "CDN", "Domestic", "cn-edge", CN_UPLOAD_URL,
                    cnCdnEndpoints.first().url, cnCdnEndpoints.first().url
                )
                runLegacyChinaSpeedTest({ sync() }, flowUi)
            } else {
                // On this path measurePing reports null when an Ookla node wins and a latency only
                // on the Cloudflare fallback. So onPingResult can get null even after a successful
                // selection.
                measurePing { bestPing ->
                    if (!isRunning.get()) {
                        currentPhase = "IDLE"
                        isTesting = false
                        sync()
                        return@measurePing
                    }
                    // 回调 PING 结果后进入下载
                    flowUi?.onPingResult?.invoke(bestPing)
                    currentPhase = "DL"
                    sync()
                    runDownload({ speed ->
                        flowUi?.onDownloadProgress?.invoke(speed)
                        sync()
                    }, {
                        // runDownload still calls onFinished when it finds the run stopped or no
                        // usable server. This check keeps such a run from moving on to upload.
                        if (!isRunning.get()) {
                            currentPhase = "IDLE"; isTesting = false; sync(); return@runDownload
                        }
                        flowUi?.onDownloadFinished?.invoke()
                        currentPhase = "UL"
                        sync()
                        runUpload({ speed ->
                            flowUi?.onUploadProgress?.invoke(speed)
                            sync()
                        }, {
                            finalizeSuccessfulTest({ sync() }, flowUi)
                        })
                    })
                }
            }
        }
    }

    /** 测速收束：有 [SpeedTestFlowCallbacks.onFullyComplete] 时先停止网络活动再在主线程回调，否则完全停止 */
    private fun finalizeSuccessfulTest(sync: () -> Unit, flowUi: SpeedTestFlowCallbacks?) {
        // Called from the upload phase's timer thread, because both upload functions call
        // onFinished directly instead of through runOnMainThread. Only onFullyComplete is posted
        // to the main thread.
        currentPhase = "IDLE"
        sync()
        val onDone = flowUi?.onFullyComplete
        // With onFullyComplete, isRunning goes false but isTesting stays true, so startTest's
        // guard turns away new runs until stopAll is called. Without it, stopAll clears both at
        // once.
        if (onDone != null) {
            ceaseNetworkActivity()
            runOnMainThread { onDone() }
        } else {
            stopAll()
        }
    }

    /**
     * 基于设备/运营商国家码判断是否中国区域。
     * 依次使用 networkCountryIso、simCountryIso、系统 locale。
     */
    private fun detectChinaRegion(context: Context, callback: (Boolean) -> Unit) {
        // The cached country code and city are only logged; the decision below uses the device
        // sources alone.
        val cachedCc = NetworkInfoCollector.cachedCountryCode
        val cachedCity = NetworkInfoCollector.cachedCity
        DebugLogger.logEvent("[NM_REGION] detectChinaRegion start: cachedCc='$cachedCc' cachedCity='$cachedCity'")

        // Runs on the caller's thread. A missing TelephonyManager leaves both telephony codes
        // empty.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val networkCc = tm?.networkCountryIso?.uppercase() ?: ""
        val simCc = tm?.simCountryIso?.uppercase() ?: ""
        val localeCc = Locale.getDefault().country.uppercase()

        // The two-letter minimum skips empty codes. Example: with no network registration,
        // networkCc is empty, and a SIM coded cn gives CN from simCountryIso. With neither code,
        // the default locale's country decides, and an empty locale country gives false.
        val (deviceCc, source) = when {
            networkCc.length >= 2 -> networkCc to "networkCountryIso"
            simCc.length >= 2 -> simCc to "simCountryIso"
            else -> localeCc to "locale"
        }
        val isChina = deviceCc.equals("CN", ignoreCase = true)
        DebugLogger.logEvent("[NM_REGION] device source=$source cc=$deviceCc → isChina=$isChina " +
                "(networkCc='$networkCc' simCc='$simCc')")
        DebugLogger.logEvent("[NM_REGION] FINAL: source=$source cc=$deviceCc isChina=$isChina")
        // The result is posted rather than returned, so startTest's continuation always runs on
        // the main thread.
        runOnMainThread { callback(isChina) }
    }

    // ==========================================
    // 中国区：CDN 探测与多源并发测速
    // ==========================================
    private data class CnCdnEndpoint(val url: String)

    /** CDN 端点：探测阶段先 PING 存活并按延迟排序，下载阶段多源轮询整包下载 */
    private val cnCdnEndpoints = listOf(
        CnCdnEndpoint(cnUrl("https://repo.huaweicloud.com/openjdk/17/openjdk-17_linux-x64_bin.tar.gz")),
        CnCdnEndpoint(cnUrl("https://mirrors.aliyun.com/alpine/v3.19/releases/x86_64/alpine-minirootfs-3.19.4-x86_64.tar.gz")),
        CnCdnEndpoint(cnUrl("https://mirrors.tuna.tsinghua.edu.cn/alpine/v3.19/releases/x86_64/alpine-minirootfs-3.19.4-x86_64.tar.gz")),
        CnCdnEndpoint(cnUrl("https://dldir1.qq.com/weixin/mac/WeChatMac.dmg"))
    )

    /** 系统属性 netmon.speed.cn 替换中国区 CDN 源与上传地址的协议和主机（路径不变）。 */
    private fun cnUrl(url: String): String =
        System.getProperty("netmon.speed.cn")?.let { it.trimEnd('/') + URI(url).rawPath } ?: url

    /** PING 阶段存活源 URL 列表，供下载阶段多源轮询 */
    @Volatile
    private var cnDownloadUrls: List<String> = emptyList()

    /** 中国区测速流程：PING → 下载 → 上传，每步后刷新小组件 */
    private fun runLegacyChinaSpeedTest(syncWidget: () -> Unit, flowUi: SpeedTestFlowCallbacks? = null) {
        measChannel = "CHINA_CDN"
        DebugLogger.logEvent("[SpeedSrv][MEAS] channel=CHINA_CDN entry")
        // Unlike the global path, onPingResult fires before the stop check. A failed probe (null)
        // does not end the run; the download goes on with the fallback source list.
        measureChinaPing { ping ->
            flowUi?.onPingResult?.invoke(ping)
            if (!isRunning.get()) {
                currentPhase = "IDLE"
                isTesting = false
                syncWidget()
                return@measureChinaPing
            }
            currentPhase = "DL"
            syncWidget()
            runChinaDownload({ speed ->
                flowUi?.onDownloadProgress?.invoke(speed)
                syncWidget()
            }, {
                if (!isRunning.get()) {
                    currentPhase = "IDLE"; isTesting = false; syncWidget(); return@runChinaDownload
                }
                flowUi?.onDownloadFinished?.invoke()
                currentPhase = "UL"
                syncWidget()
                runChinaUpload({ speed ->
                    flowUi?.onUploadProgress?.invoke(speed)
                    syncWidget()
                }, {
                    finalizeSuccessfulTest(syncWidget, flowUi)
                })
            })
        }
    }

    /** 中国区 PING：并发轻探测，按延迟排序，存活源供下载阶段轮询 */
    private fun measureChinaPing(onResult: (Long?) -> Unit) {
        // Replaces any latch armed by an earlier measurePing with one that is already open.
        serverReadyLatch = CountDownLatch(0)
        Thread {
            data class ProbeResult(val ep: CnCdnEndpoint, val latency: Long, val code: Int, val ok: Boolean)
            try {
                val results = ConcurrentLinkedQueue<ProbeResult>()
                val latch = CountDownLatch(cnCdnEndpoints.size)
                /**
                 * Built for each probe round with tight limits: 1.5 s to connect or read and 2 s
                 * for the whole call. A dead mirror therefore holds up its probe for about two
                 * seconds at most.
                 */
                val probeClient = OkHttpClient.Builder()
                    .connectTimeout(1500, TimeUnit.MILLISECONDS)
                    .readTimeout(1500, TimeUnit.MILLISECONDS)
                    .callTimeout(2000, TimeUnit.MILLISECONDS)
                    .build()

                for (ep in cnCdnEndpoints) {
                    // One thread per mirror fires the probes in parallel. Latency is taken when
                    // execute returns with the response headers, and use closes the body unread.
                    Thread {
                        try {
                            val t0 = System.nanoTime()
                            val req = Request.Builder()
                                .url(ep.url)
                                .header("User-Agent", "Mozilla/5.0")
                                .header("Accept-Encoding", "identity")
                                .build()
                            probeClient.newCall(req).execute().use { resp ->
                                val latencyMs = (System.nanoTime() - t0) / 1_000_000L
                                // Only 2xx counts as live. When OkHttp follows a redirect, the
                                // final code is the one judged.
                                val ok = resp.code in 200..299
                                results.add(ProbeResult(ep, latencyMs, resp.code, ok))
                                DebugLogger.logEvent("[SpeedSrv][PING] ${httpHostFromUrl(ep.url)} → code=${resp.code} lat=${latencyMs}ms ok=$ok")
                            }
                        } catch (ex: Exception) {
                            DebugLogger.logEvent("[SpeedSrv][PING] ${httpHostFromUrl(ep.url)} → FAIL ${ex.javaClass.simpleName}")
                        } finally {
                            // Counted down in finally so that a failed probe still releases the
                            // waiting thread.
                            latch.countDown()
                        }
                    }.start()
                }
                /**
                 * Waits 2.2 s, a little longer than the 2 s call limit. Results that arrive after
                 * the filter below has run are not used.
                 */
                latch.await(2200, TimeUnit.MILLISECONDS)

                /**
                 * Example: mirrors answering 200 in 80 ms and 35 ms plus one answering 404 give
                 * live = [35 ms mirror, 80 ms mirror], and 35 becomes the reported ping.
                 */
                val live = results.filter { it.ok }.sortedBy { it.latency }
                /**
                 * An empty list or a stop reports null and sets currentPing to Error.
                 * cnDownloadUrls is assigned only on success, so it keeps whatever an earlier run
                 * stored.
                 */
                if (live.isEmpty() || !isRunning.get()) {
                    currentPing = "Error"
                    runOnMainThread { onResult(null) }
                    return@Thread
                }
                val liveUrls = live.map { it.ep.url }
                cnDownloadUrls = liveUrls
                val liveHostList = liveUrls.joinToString { httpHostFromUrl(it) ?: "?" }
                val bestLatency = live.first().latency
                DebugLogger.logEvent("[SpeedSrv][CHOSEN] multi-source ×${liveUrls.size} hosts=[$liveHostList] lat=${bestLatency}ms")
                val bestUrl = liveUrls.first()
                val (nodeName, sponsorLabel) = speedServerDisplayLabels()
                /**
                 * Both the download and the ping field get the fastest mirror; the upload field is
                 * the fixed CN_UPLOAD_URL.
                 */
                selectedServer = OfficialServer(
                    nodeName,
                    sponsorLabel,
                    "cn-edge",
                    CN_UPLOAD_URL,
                    bestUrl,
                    bestUrl
                )
                currentPing = bestLatency.toString()
                runOnMainThread { onResult(bestLatency) }
            } catch (_: Exception) {
                currentPing = "Error"
                runOnMainThread { onResult(null) }
            }
        }.start()
    }

    /** 中国区下载：10 条并行线程循环整包 GET，计时 10s 后结束 */
    private fun runChinaDownload(onProgress: (Double) -> Unit, onFinished: () -> Unit) {
        Thread {
            // All counters are local to this run, so each run starts from zero. Only the timers
            // and activeCalls are shared.
            val downloadLimitMs = 10000L
            val totalStreamed = AtomicLong(0)
            val dlStartTime = System.currentTimeMillis()
            val okCount = AtomicInteger(0)
            val fail404Count = AtomicInteger(0)
            val failOtherCount = AtomicInteger(0)
            val exceptionCount = AtomicInteger(0)

            val sampleBuffer = LongArray(10)
            // Uses the probed live list only if it has at least two hosts. With one or none,
            // workers are spread over all configured mirrors, whether they answered or not.
            val downloadUrls = if (cnDownloadUrls.size >= 2) cnDownloadUrls else cnCdnEndpoints.map { it.url }
            if (downloadUrls.isEmpty()) {
                runOnMainThread { onFinished() }
                return@Thread
            }
            val sourcesLog = downloadUrls.joinToString(",") { httpHostFromUrl(it) ?: "?" }

            // Workers are assigned round-robin. With three hosts, workers 0–9 map to hosts
            // 0,1,2,0,1,2,0,1,2,0, so host 0 gets four workers and the others three each.
            val workerUrls = Array(10) { i -> downloadUrls[i % downloadUrls.size] }
            // Each worker writes only its own slot, and the finish log reads the array once.
            val perWorkerBytes = LongArray(10) { 0L }
            DebugLogger.logEvent("[SpeedSrv][DL] START hosts=[$sourcesLog] workers=10(no-Range full-stream) warmup=1500ms")

            val firstReqLogged = AtomicBoolean(false)
            for (workerIdx in 0 until 10) {
                val targetUrl = workerUrls[workerIdx]
                // Each worker issues blocking GETs back to back until ten seconds pass or the run
                // stops. A mirror whose file ends early is simply requested again.
                val t = Thread {
                    while (isRunning.get() && (System.currentTimeMillis() - dlStartTime < downloadLimitMs)) {
                        // 无 Range，整包 GET；到时或停止时退出读取循环
                        val t0 = System.nanoTime()
                        val req = Request.Builder()
                            .url(targetUrl)
                            .header("User-Agent", "Mozilla/5.0")
                            .header("Cache-Control", "no-cache")
                            .header("Connection", "keep-alive")
                            .header("Accept-Encoding", "identity")
                            .build()
                        val call = client.newCall(req)
                        // Registered so that stopActiveCalls can cancel the blocking execute. The
                        // cancel makes the read throw, and the catch below counts it.
                        activeCalls.add(call)
                        try {
                            call.execute().use { response ->
                                val code = response.code
                                // Logs only the first response of the whole phase, across all ten
                                // workers, with its time to first byte.
                                if (firstReqLogged.compareAndSet(false, true)) {
                                    val ttfb = (System.nanoTime() - t0) / 1_000_000L
                                    val proto = response.protocol.toString()
                                    val cl = response.header("Content-Length") ?: "?"
                                    DebugLogger.logEvent("[SpeedSrv][DL] firstReq host=${httpHostFromUrl(targetUrl)} proto=$proto code=$code ttfb=${ttfb}ms ContentLength=$cl")
                                }
                                when {
                                    code in 200..299 -> {
                                        okCount.incrementAndGet()
                                        response.body?.byteStream()?.let { input ->
                                            val buf = ByteArray(131072)
                                            var read: Int
                                            while (input.read(buf).also { read = it } != -1) {
                                                if (!isRunning.get()) break
                                                if (System.currentTimeMillis() - dlStartTime >= downloadLimitMs) break
                                                totalStreamed.addAndGet(read.toLong())
                                                perWorkerBytes[workerIdx] += read
                                            }
                                        }
                                    }
                                    code == 404 -> { fail404Count.incrementAndGet() }
                                    else -> { failOtherCount.incrementAndGet() }
                                }
                            }
                        } catch (e: Exception) {
                            // The count is read after the increment while workers race, so only
                            // about the first three exceptions are logged.
                            exceptionCount.incrementAndGet()
                            if (exceptionCount.get() <= 3) {
                                DebugLogger.logEvent("[SpeedSrv][DL] worker#$workerIdx exception: ${e.javaClass.simpleName} ${e.message?.take(80)}")
                            }
                        } finally {
                            activeCalls.remove(call)
                        }
                    }
                }
                t.priority = Thread.MAX_PRIORITY
                t.start()
            }

            val warmupMs = 1500L
            var lastTotal = -1L
            var lastTime = -1L
            var sampleIndex = 1L
            // Sampling timer. The first tick comes at 100 ms and later ones every 150 ms; ticks in
            // the first 1.5 s are skipped as warm-up.
            downloadTimer = java.util.Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        val now = System.currentTimeMillis()
                        val elapsed = now - dlStartTime
                        if (elapsed < warmupMs) return
                        val currentTotal = totalStreamed.get()
                        if (currentTotal <= 0) return
                        if (sampleIndex < 10) {
                            // Slot 0 holds the total at the last report and the other slots the
                            // deltas since, so the previous tick's total is the sum of the slots before.
                            val delta = (currentTotal - sampleBuffer.take(sampleIndex.toInt()).sum()).coerceAtLeast(0)
                            sampleBuffer[sampleIndex.toInt()] = delta
                            sampleIndex++
                        }
                        // The first eligible tick only sets the baseline: slot 0 takes the running
                        // total, so the first report counts only bytes since then.
                        if (lastTime < 0) { lastTime = now; sampleBuffer[0] = currentTotal; sampleIndex = 1 }
                        else {
                            // Worked example: the baseline total is 2,000,000 bytes. The next
                            // tick, 150 ms later, stores a 600,000 delta but is too soon to
                            // report. At 300 ms the total is 3,200,000, so another 600,000 goes
                            // into slot 2. The sum is 1,200,000 bytes = 9.16 Mb over 0.3 s ≈ 30.5
                            // Mbps.
                            if (now - lastTime < 200) return
                            var sum = 0L
                            for (i in 1 until sampleIndex.toInt()) sum += sampleBuffer[i]
                            val seconds = ((now - lastTime) / 1000.0).coerceAtLeast(0.001)
                            // Here 1 Mb is 2^20 bits, so the figure is really mebibits per second.
                            val mbps = (sum * 8 / 1024.0 / 1024.0) / seconds
                            currentDl = String.format(Locale.US, "%.1f", mbps)
                            runOnMainThread { onProgress(mbps) }
                            sampleIndex = 1
                            sampleBuffer[0] = currentTotal
                            lastTotal = currentTotal
                            lastTime = now
                        }
                    }
                }, 100L, 150L)
            }

            // Ends the phase after ten seconds. It logs the totals, cancels every listed call and
            // all work on the shared client, stops sampling and posts onFinished.
            // ceaseNetworkActivity cancels this timer, so a stopped run never reaches onFinished
            // from here.
            phaseEndTimer = Timer().apply { schedule(object : TimerTask() {
                override fun run() {
                    val total = totalStreamed.get()
                    val elapsed = System.currentTimeMillis() - dlStartTime
                    // Both logged figures are the average over the whole phase. Example:
                    // 131,072,000 bytes over 10,000 ms is 1,000 Mb / 10 s = 100 Mbps. If 500 ms or
                    // less has elapsed, both stay 0.
                    val (deltaMbps, avgMbps) = if (elapsed > 500) {
                        val avg = (total * 8 / 1024.0 / 1024.0) / (elapsed / 1000.0)
                        avg to avg
                    } else 0.0 to 0.0
                    val perWorkerMb = perWorkerBytes.map { "%.2f".format(it / 1024.0 / 1024.0) }.joinToString()
                    DebugLogger.logEvent("[SpeedSrv][DL] FINISH totalMB=${String.format(Locale.US, "%.1f", total / 1024.0 / 1024.0)} deltaMbps=${String.format(Locale.US, "%.1f", deltaMbps)} avgMbps=${String.format(Locale.US, "%.1f", avgMbps)} 200x${okCount.get()} 404x${fail404Count.get()} other=${failOtherCount.get()} exceptions=${exceptionCount.get()}")
                    DebugLogger.logEvent("[SpeedSrv][DL] perWorkerMB=[$perWorkerMb]")
                    stopActiveCalls()
                    client.dispatcher.cancelAll()
                    downloadTimer?.cancel()
                    runOnMainThread { onFinished() }
                }
            }, downloadLimitMs) }
        }.start()
    }

    /** 中国区上传：向 [CN_UPLOAD_URL] 持续 POST，固定 10s 后结束 */
    private fun runChinaUpload(onProgress: (Double) -> Unit, onFinished: () -> Unit) {
        Thread {
            val uploadLimitMs = 10000L
            val uploadStartTime = System.currentTimeMillis()
            val totalBytesWritten = AtomicLong(0)
            val readyTimeoutMs = 50
            var lastReportTime = -1L
            var lastReportBytes = 0L

            val uploadFinishedCalled = AtomicBoolean(false)
            // Streams 64 KiB chunks of zero bytes until ten seconds pass, the run stops or the
            // socket fails. The counter tracks bytes handed to the sink, not bytes the server has
            // taken in.
            val requestBody = object : RequestBody() {
                // Without a content type OkHttp sends no Content-Type header. Because the length
                // is unknown, HTTP/1.1 sends the body chunked.
                override fun contentType(): MediaType? = null
                override fun writeTo(sink: BufferedSink) {
                    val chunk = ByteArray(65536)
                    while (isRunning.get() && (System.currentTimeMillis() - uploadStartTime < uploadLimitMs)) {
                        try {
                            sink.write(chunk)
                            sink.flush()
                            totalBytesWritten.addAndGet(chunk.size.toLong())
                        } catch (_: IOException) { break }
                    }
                }
            }
            // The rate is the bytes written between reports over the time elapsed. Example:
            // 1,048,576 bytes in 250 ms = 8 Mb / 0.25 s = 32 Mbps. The first eligible tick only
            // records a baseline, and a tick less than 200 ms after the last report is skipped.
            uploadTimer = java.util.Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        val now = System.currentTimeMillis()
                        val elapsed = now - uploadStartTime
                        if (elapsed < readyTimeoutMs) return
                        val totalBytes = totalBytesWritten.get()
                        if (totalBytes <= 0) return
                        if (lastReportTime < 0) {
                            lastReportTime = now
                            lastReportBytes = totalBytes
                            return
                        }
                        if (now - lastReportTime < 200) return
                        val deltaMs = now - lastReportTime
                        val deltaBytes = totalBytes - lastReportBytes
                        val bits = deltaBytes * 8
                        val mbps = (bits / 1024.0 / 1024.0) / (deltaMs / 1000.0).coerceAtLeast(0.001)
                        currentUl = "%.1f".format(Locale.US, mbps)
                        lastReportTime = now
                        lastReportBytes = totalBytes
                        runOnMainThread { onProgress(mbps) }
                    }
                }, 100L, 150L)
            }

            val request = Request.Builder()
                .url(CN_UPLOAD_URL)
                .header("User-Agent", "Mozilla/5.0")
                .post(requestBody)
                .build()
            // A single POST carries the whole phase, unlike the eight parallel POSTs of runUpload.
            val call = client.newCall(request)
            activeCalls.add(call)
            // The response is closed unread. The call stays in activeCalls until ceaseNetworkActivity
            // clears the list.
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {}
                override fun onResponse(call: okhttp3.Call, response: Response) { response.close() }
            })

            // ceaseNetworkActivity first cancels the call and sets isRunning false. onFinished
            // then runs on this timer thread, and the compareAndSet allows that at most once.
            phaseEndTimer = java.util.Timer().apply { schedule(object : TimerTask() {
                override fun run() {
                    if (!uploadFinishedCalled.compareAndSet(false, true)) return
                    ceaseNetworkActivity()
                    onFinished()
                }
            }, uploadLimitMs) }
        }.start()
    }

    // ==========================================
    // 测速模块
    // ==========================================
    fun measurePing(onResult: (Long?) -> Unit) {
        // Public entry that arms the run by itself. It resets the results and installs a one-count
        // latch, which the download and upload phases wait on until a node is chosen or the
        // fallback ends.
        isTesting = true
        isRunning.set(true)
        selectedServer = null
        currentPing = "--"
        currentDl = "0.0"
        currentUl = "0.0"

        // ROUTING_PENDING stays the channel when an Ookla node wins; only the Cloudflare fallback
        // overwrites it.
        measChannel = "ROUTING_PENDING"
        serverReadyLatch = CountDownLatch(1)

        Thread {
            try {
                // A system property can replace the server list URL, and the request sends a
                // desktop browser user agent.
                val rootUrl = System.getProperty("netmon.speed.servers", "https://www.speedtest.net/api/js/servers?engine=js&limit=5")
                val req = Request.Builder().url(rootUrl).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)").build()

                client.newCall(req).execute().use { res ->
                    if (!res.isSuccessful) throw IOException("接口请求失败: ${res.code}")
                    val jsonStr = res.body?.string() ?: "[]"

                    val array = JSONArray(jsonStr)
                    val nodes = mutableListOf<OfficialServer>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val url = obj.getString("url")
                        // The last path segment of each node URL is replaced. Example:
                        // .../speedtest/upload.php gives .../speedtest/random4000x4000.jpg for
                        // download and .../speedtest/latency.txt for ping, while the original URL
                        // is kept for upload.
                        val downloadUrl = url.replace(Regex("[^/]+$"), "random4000x4000.jpg")
                        val pingUrl = url.replace(Regex("[^/]+$"), "latency.txt")
                        nodes.add(OfficialServer(
                            obj.getString("name"),
                            obj.getString("sponsor"),
                            obj.getString("host"),
                            url,
                            downloadUrl,
                            pingUrl
                        ))
                    }

                    if (nodes.isEmpty()) throw Exception("未能获取到任何官方节点")

                    // 对各 Ookla 节点并发 PING，选延迟最低者作为下载/上传端点，不用于报告 PING
                    val completed = AtomicInteger(0)
                    var bestLatency = Long.MAX_VALUE
                    var bestNode = nodes[0]

                    for (node in nodes) {
                        if (!isRunning.get()) break
                        // Timing starts when the call is enqueued, so dispatcher queueing and
                        // connection setup count toward the latency.
                        val t1 = System.nanoTime()
                        val pingRequest = Request.Builder().url(node.pingUrl).get().build()
                        val call = client.newCall(pingRequest)
                        activeCalls.add(call)
                        call.enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                activeCalls.remove(call)
                                if (completed.incrementAndGet() == nodes.size) {
                                    // Failures never change the best node. If every node failed,
                                    // bestLatency is still Long.MAX_VALUE, and Cloudflare is tried
                                    // on this OkHttp callback thread.
                                    selectedServer = if (bestLatency != Long.MAX_VALUE) bestNode.copy(latency = bestLatency) else null
                                    if (selectedServer == null) fallbackToCloudflare(onResult) else {
                                        serverReadyLatch.countDown()
                                        // When an Ookla node wins, the callback gets null and
                                        // currentPing stays unchanged; the winner's latency is
                                        // stored only on selectedServer.
                                        runOnMainThread { onResult(null) }
                                    }
                                }
                            }
                            override fun onResponse(call: Call, response: Response) {
                                activeCalls.remove(call)
                                response.close()
                                // Only successful responses count. The body is closed unread, so
                                // the latency covers the time until the headers arrive.
                                if (response.isSuccessful) {
                                    val latency = (System.nanoTime() - t1) / 1_000_000L
                                    // The best pair is compared and updated under one lock, so two
                                    // callbacks cannot interleave their check and write.
                                    synchronized(completed) { if (latency < bestLatency) { bestLatency = latency; bestNode = node } }
                                }
                                if (completed.incrementAndGet() == nodes.size) {
                                    selectedServer = if (bestLatency != Long.MAX_VALUE) bestNode.copy(latency = bestLatency) else null
                                    if (selectedServer == null) fallbackToCloudflare(onResult) else {
                                        serverReadyLatch.countDown()
                                        runOnMainThread { onResult(null) }
                                    }
                                }
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                DebugLogger.logEvent("[SpeedSrv][MEAS] Ookla failed: ${e.message} → CF_FALLBACK")
                fallbackToCloudflare(onResult)
            }
        }.start()
    }

    /**
     * Makes a blocking ping on whatever thread calls it, either the measurePing thread or an
     * OkHttp callback thread. It opens the latch on success, on a non-2xx answer and when it
     * throws.
     */
    private fun fallbackToCloudflare(onResult: (Long?) -> Unit) {
        measChannel = "CF_FALLBACK"
        DebugLogger.logEvent("[SpeedSrv][MEAS] channel=CF_FALLBACK dl=$CF_DL_URL ul=$CF_UL_URL")
        val t1 = System.nanoTime()
        try {
            val req = Request.Builder().url(CF_PING_URL).get().build()
            client.newCall(req).execute().use { res ->
                val ok = res.isSuccessful
                // A non-2xx answer stores latency 9999, which makes runDownload and runUpload skip
                // their phases and leaves currentPing as Error.
                val lat = if (ok) (System.nanoTime() - t1) / 1_000_000L else 9999L
                val (fbNode, fbSponsor) = speedServerDisplayLabels()
                selectedServer = OfficialServer(
                    fbNode,
                    fbSponsor,
                    "speed.cloudflare.com",
                    CF_UL_URL,
                    CF_DL_URL,
                    CF_PING_URL,
                    lat
                )
                currentPing = if (ok) lat.toString() else "Error"
                serverReadyLatch.countDown()
                runOnMainThread { onResult(if (ok) lat else null) }
            }
        } catch (e: Exception) {
            currentPing = "Error"
            serverReadyLatch.countDown()
            runOnMainThread { onResult(null) }
        }
    }

    // ==========================================
    // 下载模块
    // ==========================================
    // 系统属性 netmon.speed.cloudflare 替换 Cloudflare 基址
    private val CF_BASE = System.getProperty("netmon.speed.cloudflare", "https://speed.cloudflare.com")
    /**
     * Asks for 26,214,400 bytes (25 MiB) per download stream; the ping uses a zero-byte download.
     */
    private val CF_DL_URL = "$CF_BASE/__down?bytes=26214400"
    private val CF_UL_URL = "$CF_BASE/__up"
    private val CF_PING_URL = "$CF_BASE/__down?bytes=0"
    /**
     * Built through cnUrl, so the same system property also redirects China-mode uploads.
     */
    private val CN_UPLOAD_URL = cnUrl("https://help.aliyun.com/upload/post")

    fun runDownload(onProgress: (Double) -> Unit, onFinished: () -> Unit) {
        Thread {
            try {
                // Waits up to eight seconds for server selection. On timeout it goes on with
                // whatever selectedServer holds.
                serverReadyLatch.await(8, TimeUnit.SECONDS)
            } catch (_: Exception) { }
            // A stopped run or a missing server still posts onFinished, so the caller's chain can
            // end.
            if (!isTesting || !isRunning.get()) {
                runOnMainThread { onFinished() }
                return@Thread
            }
            val server = selectedServer
            if (server == null || server.latency == 9999L) {
                runOnMainThread { onFinished() }
                return@Thread
            }
            val targetUrl = server.downloadUrl
            // URL 已带查询参数时用 & 追加防缓存参数
            val separator = if (targetUrl.contains('?')) "&" else "?"

            val totalStreamed = AtomicLong(0)
            val dlStartTime = System.currentTimeMillis()
            val downloadLimitMs = 10000L

            // Sixteen parallel streams, each issued once with a unique query so caches are not
            // hit. A stream whose body ends before ten seconds is not repeated, so the total stops
            // growing once all have ended.
            for (i in 0 until 16) {
                val cacheBreaker = UUID.randomUUID().toString()
                val dlRequest = Request.Builder()
                    .url("$targetUrl${separator}nocache=$cacheBreaker")
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Connection", "keep-alive")
                    .build()
                val call = client.newCall(dlRequest)
                activeCalls.add(call)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) { activeCalls.remove(call) }
                    override fun onResponse(call: Call, response: Response) {
                        activeCalls.remove(call)
                        // The body is read on the OkHttp callback thread. Reading stops when
                        // isRunning goes false or when the phase end cancels the call.
                        response.body?.byteStream()?.use { inputStream ->
                            val buffer = ByteArray(32768)
                            var bytesRead: Int
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                if (!isRunning.get()) break
                                totalStreamed.addAndGet(bytesRead.toLong())
                            }
                        }
                    }
                })
            }

            val warmupMs = 1500L
            val sampleBuffer = LongArray(10)
            var sampleIndex = 1L
            var lastTotal = 0L
            var lastTime = -1L

            // Same sampling scheme as the China download: slot 0 holds the total at the last
            // report and slots 1 onward the deltas per tick, so their sum is the bytes since that
            // report.
            downloadTimer = java.util.Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        val now = System.currentTimeMillis()
                        val elapsed = now - dlStartTime
                        if (elapsed < warmupMs) return
                        val currentTotal = totalStreamed.get()
                        if (currentTotal <= 0) return
                        if (sampleIndex < 10) {
                            sampleBuffer[sampleIndex.toInt()] = (currentTotal - sampleBuffer.take(sampleIndex.toInt()).sum()).coerceAtLeast(0L)
                            sampleIndex++
                        }
                        if (lastTime < 0) {
                            lastTime = now
                            lastTotal = currentTotal
                            sampleBuffer[0] = currentTotal
                            sampleIndex = 1
                        } else {
                            val deltaTime = now - lastTime
                            if (deltaTime < 200) return
                            var sumDelta = 0L
                            for (i in 1 until sampleIndex.toInt()) sumDelta += sampleBuffer[i]
                            val safeDeltaTimeSec = (deltaTime / 1000.0).coerceAtLeast(0.001)
                            val speedMbps = ((sumDelta * 8) / 1024.0 / 1024.0) / safeDeltaTimeSec
                            currentDl = String.format(Locale.US, "%.1f", speedMbps)
                            runOnMainThread { onProgress(speedMbps) }
                            sampleIndex = 1
                            sampleBuffer[0] = currentTotal
                            lastTotal = currentTotal
                            lastTime = now
                        }
                    }
                }, 100L, 150L)
            }

            // After ten seconds it cancels the streams and sampling and posts onFinished. A stop
            // cancels this timer first, so a stopped run gets no onFinished from here.
            phaseEndTimer = Timer().apply { schedule(object : TimerTask() {
                override fun run() {
                    stopActiveCalls()
                    client.dispatcher.cancelAll()
                    downloadTimer?.cancel()
                    runOnMainThread { onFinished() }
                }
            }, downloadLimitMs) }
        }.start()
    }

    // ==========================================
    // 上传模块
    // ==========================================
    fun runUpload(onProgress: (Double) -> Unit, onFinished: () -> Unit) {
        Thread {
            try {
                // Same bounded wait for server selection as the download phase.
                serverReadyLatch.await(8, TimeUnit.SECONDS)
            } catch (_: Exception) { }
            if (!isTesting || !isRunning.get()) {
                runOnMainThread { onFinished() }
                return@Thread
            }
            val server = selectedServer
            if (server == null || server.latency == 9999L) {
                runOnMainThread { onFinished() }
                return@Thread
            }
            val targetUrl = server.uploadUrl

            val uploadLimitMs = 10000L
            val uploadStartTime = System.currentTimeMillis()
            val totalBytesWritten = AtomicLong(0)
            // One 512 KiB random buffer is reused for every write. The body object is shared by
            // all eight requests, so each call's writeTo loop runs on its own OkHttp thread and
            // they all add to one counter.
            val randomByteArray = ByteArray(512 * 1024).apply { Random().nextBytes(this) }
            val mediaType = "application/octet-stream".toMediaTypeOrNull()
            val readyTimeoutMs = 50
            var lastReportTime = -1L
            var lastReportBytes = 0L

            val requestBody = object : RequestBody() {
                override fun contentType(): MediaType? = mediaType
                override fun writeTo(sink: BufferedSink) {
                    while (isRunning.get() && (System.currentTimeMillis() - uploadStartTime < uploadLimitMs)) {
                        try {
                            sink.write(randomByteArray)
                            sink.flush()
                            totalBytesWritten.addAndGet(randomByteArray.size.toLong())
                        } catch (_: IOException) { break }
                    }
                }
            }

            // Eight concurrent POSTs, so the counter measures their combined throughput.
            for (i in 0 until 8) {
                val cacheBreaker = UUID.randomUUID().toString()
                val uploadRequest = Request.Builder()
                    .url("$targetUrl?nocache=$cacheBreaker")
                    .post(requestBody)
                    .build()
                val call = client.newCall(uploadRequest)
                activeCalls.add(call)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) { activeCalls.remove(call) }
                    override fun onResponse(call: Call, response: Response) { activeCalls.remove(call); response.close() }
                })
            }

            uploadTimer = java.util.Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        val now = System.currentTimeMillis()
                        val elapsed = now - uploadStartTime
                        if (elapsed < readyTimeoutMs) return
                        val totalBytes = totalBytesWritten.get()
                        if (totalBytes <= 0) return
                        if (lastReportTime < 0) {
                            lastReportTime = now
                            lastReportBytes = totalBytes
                            return
                        }
                        if (now - lastReportTime < 200) return
                        val deltaMs = now - lastReportTime
                        val deltaBytes = totalBytes - lastReportBytes
                        val bits = deltaBytes * 8
                        val mbps = (bits / 1024.0 / 1024.0) / (deltaMs / 1000.0).coerceAtLeast(0.001)
                        currentUl = "%.1f".format(Locale.US, mbps)
                        lastReportTime = now
                        lastReportBytes = totalBytes
                        runOnMainThread { onProgress(mbps) }
                    }
                }, 100L, 150L)
            }

            // After ten seconds ceaseNetworkActivity stops everything, and onFinished runs
            // directly on this timer thread.
            phaseEndTimer = Timer().apply { schedule(object : TimerTask() {
                override fun run() {
                    ceaseNetworkActivity()
                    onFinished()
                }
            }, uploadLimitMs) }
        }.start()
    }

    // ==========================================
    // 停止引擎组件（内部用于终止所有线程与队列）
    // ==========================================
    /** 停止后台 IO / 定时器 / OkHttp dispatcher，并将 [isRunning] 置为 false（不修改 Ping/DL/UL 数值） */
    private fun ceaseNetworkActivity() {
        // isRunning goes false first so that every loop and callback checking it stops. The latch
        // is then counted down to release a phase still waiting for a server, which sees the stop
        // and posts onFinished.
        isRunning.set(false)
        serverReadyLatch.countDown()
        stopActiveCalls()
        // cancelAll reaches queued and running calls of the shared client whether or not they are
        // listed in activeCalls.
        client.dispatcher.cancelAll()
        downloadTimer?.cancel()
        uploadTimer?.cancel()
        // Cancelling phaseEndTimer from inside its own task, as the upload phase ends do, is
        // allowed and only prevents further runs.
        phaseEndTimer?.cancel()
    }

    private fun stopActiveCalls() {
        // Iteration holds the list's own lock, as Collections.synchronizedList requires. Cancel
        // errors are swallowed so that one failing call does not leave the rest running.
        synchronized(activeCalls) {
            for (call in activeCalls) {
                try { call.cancel() } catch (_: Exception) {}
            }
            activeCalls.clear()
        }
    }

    /**
     * Public full stop. Unlike finalizeSuccessfulTest's onFullyComplete branch, it also clears
     * isTesting so the next startTest is accepted. The ping, download and upload strings keep
     * their last values.
     */
    fun stopAll() {
        ceaseNetworkActivity()
        isTesting = false
        currentPhase = "IDLE"
    }
}
