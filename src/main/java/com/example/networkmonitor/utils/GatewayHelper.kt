package com.example.networkmonitor.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object GatewayHelper {
    private const val TAG = "NetMonGateway"
    private const val UPSTREAM_PROBE_TIMEOUT_MS = 1200

    // 蜂窝网络下 IP1 使用的固定地址
    const val CELLULAR_IP1 = "223.5.5.5"

    /**
     * 当前所处网络的动态网关（仅 IP1 使用）：
     * Wi‑Fi 下读 DHCP gateway（随不同 Wi‑Fi 变化）。
     * 读不到或出错时退化为 192.168.1.1。
     */
    fun currentGatewayIp(context: Context): String {
        return try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcp = wifiManager.dhcpInfo
            if (dhcp != null && dhcp.gateway != 0) {
                val gateway = dhcp.gateway
                // 网关 int 为小端序，低字节在前：第0字节=a，右移8位得 b…
                val resolved = "${gateway and 0xFF}.${(gateway shr 8) and 0xFF}.${(gateway shr 16) and 0xFF}.${(gateway shr 24) and 0xFF}"
                Log.d(TAG, "[current] dhcp.gateway(raw=$gateway) -> $resolved")
                resolved
            } else {
                Log.w(TAG, "[current] dhcp gateway empty, fallback=192.168.1.1")
                "192.168.1.1"
            }
        } catch (e: Exception) {
            Log.e(TAG, "[current] failed to read dhcp gateway, fallback=192.168.1.1", e)
            "192.168.1.1"
        }
    }

    /**
     * 用于单选「自动」的可展示值（仅 IP1）：Wi‑Fi 返回当前网关；蜂窝返回 223.5.5.5。
     */
    fun autoIp1(context: Context): String? {
        return try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, gives null, so there is no automatic
            // value to show.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
            when {
                // Wi‑Fi is tested first, so a network reporting both transports is treated as
                // Wi‑Fi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> currentGatewayIp(context)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR_IP1
                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "[autoIp1] failed", e)
            null
        }
    }

    /**
     * 本次 IP1 工作值：自定义开启且有效时用自定义；否则回退为当前网关。
     */
    fun effectiveGatewayIp(context: Context, prefs: PreferenceHelper): String {
        val override = prefs.upstreamGatewayIp.trim()
        val enabled = prefs.upstreamGatewayEnabled
        val valid = isValidIpv4(override)
        val result = if (enabled && valid) override else currentGatewayIp(context)
        Log.d(TAG, "[effective] enabled=$enabled stored='$override' valid=$valid -> $result")
        return result
    }

    /**
     * Runs blocking shell pings and socket connects on the calling thread; returns null when
     * neither step yields an address.
     */
    fun discoverUpstreamGateway(context: Context): String? {
        val current = currentGatewayIp(context)
        val now = System.currentTimeMillis()

        // 1) 首选：TTL 测距。ping -t 2 会在第二跳处被丢弃，
        //                   icmp_seq=N...: Time to live exceeded
        //    的发送者 IP 即上层网关
        discoverViaTtl(current)?.let { hop ->
            Log.i(TAG, "[discover] selected=$hop via=ttl-hop2 cost=${System.currentTimeMillis() - now}ms")
            return hop
        }

        // 2) 兜底：并发端口扫描候选网关（TTL 测距失败时使用）
        val scanned = scanCandidates(current)
        val cost = System.currentTimeMillis() - now
        if (scanned != null) {
            Log.i(TAG, "[discover] selected=$scanned via=candidate-guess(ttl失败降级) cost=${cost}ms")
        } else {
            Log.w(TAG, "[discover] no upstream gateway found (ttl+scan 均失败) cost=${cost}ms current=$current")
        }
        return scanned
    }

    // TTL 测距的探测目标（公网地址，用于让报文经过第二跳）；系统属性 netmon.gateway.trace（逗号分隔）替换
    private val TRACE_TARGETS = System.getProperty("netmon.gateway.trace")?.split(",")?.map { it.trim() } ?: listOf("114.114.114.114", "8.8.8.8")

    /**
     * 利用 TTL 超时回包识别第二跳网关（上层设备）。
     * 探测命令形如 `ping -c 1 -t 2 -W 1 -n <目标>`：
     *   - -t 2 设 TTL=2，报文在第二跳被丢弃，产生 Time to live exceeded 回包
     * 所有目标均未得到可用跳点时返回 null，上层降级。
     */
    private fun discoverViaTtl(currentGateway: String): String? {
        for (target in TRACE_TARGETS) {
            var process: Process? = null
            try {
                val cmd = "ping -c 1 -t 2 -W 1 -n $target"
                process = Runtime.getRuntime().exec(cmd)
                // Standard output and error are both read to the end and merged, so the expiry
                // line is found on either stream.
                val output = process.inputStream.bufferedReader().use { it.readText() }
                val error = process.errorStream.bufferedReader().use { it.readText() }
                // The wait's result is ignored; the finally block destroys the process on every
                // path, including the early return and each continue.
                process.waitFor(2, TimeUnit.SECONDS)
                val text = output + error
                Log.d(TAG, "[ttl] target=$target cmd='$cmd' raw='${text.trim().replace("\n", " | ")}'")
                val hit = text.contains(TTL_EXCEEDED_HINT, ignoreCase = true)
                if (!hit) {
                    Log.d(TAG, "[ttl] target=$target 无 TTL 超时回包（光猫可能不回 ICMP 超时 / 只有一跳）")
                    continue
                }
                // 格式: "From 192.168.1.1 icmp_seq=1 Time to live exceeded"
                val hop = HOP_REGEX.find(text)?.groupValues?.getOrNull(1)
                if (hop == null) {
                    Log.w(TAG, "[ttl] target=$target 有超时回包但未解析出跳点 IP（输出格式异常，见 raw）")
                    continue
                }
                // The regex accepts octets up to 999, so this check is what rejects hops such as
                // 300.1.1.1.
                if (!isValidIpv4(hop)) {
                    Log.w(TAG, "[ttl] target=$target 跳点非法 hop=$hop")
                    continue
                }
                if (hop == currentGateway) {
                    Log.d(TAG, "[ttl] target=$target hop2==当前网关($hop)，判定无上层设备")
                    continue
                }
                // 非私网 IP 不作为上层网关，跳过
                if (!isPrivateIpv4(hop)) {
                    Log.i(TAG, "[ttl] target=$target hop2=$hop 为公网地址（光猫桥接/无上层管理面），不作为上层网关")
                    continue
                }
                Log.i(TAG, "[ttl] target=$target 命中上层网关 hop2=$hop")
                return hop
            } catch (e: Exception) {
                Log.w(TAG, "[ttl] target=$target 探测异常 ${e.javaClass.simpleName}:${e.message}")
            } finally {
                try { process?.destroy() } catch (_: Exception) {}
            }
        }
        return null
    }

    // 匹配 "From <IP> ..." 中的跳点 IP
    private val HOP_REGEX = Regex("from\\s+(\\d{1,3}(?:\\.\\d{1,3}){3})", RegexOption.IGNORE_CASE)
    private const val TTL_EXCEEDED_HINT = "exceeded"

    private fun scanCandidates(current: String): String? {
        val candidates = buildCandidates(current)
        val ports = listOf(80, 443, 8080)
        Log.d(TAG, "[scan] current=$current candidates=${candidates.joinToString()}")
        if (candidates.isEmpty()) return null

        val found = ConcurrentHashMap<String, Int>()
        // The pool is capped at 16 threads; e.g. 9 candidates × 3 ports gives 27 tasks, so 11 wait
        // in the queue.
        val executor = Executors.newFixedThreadPool(minOf(16, candidates.size * ports.size))
        val latch = CountDownLatch(candidates.size * ports.size)
        try {
            candidates.forEach { ip ->
                ports.forEach { port ->
                    executor.execute {
                        try {
                            Socket().use { socket ->
                                val t0 = System.currentTimeMillis()
                                socket.connect(InetSocketAddress(ip, port), UPSTREAM_PROBE_TIMEOUT_MS)
                                found.putIfAbsent(ip, port)
                                Log.d(TAG, "[scan] hit ip=$ip port=$port cost=${System.currentTimeMillis() - t0}ms")
                            }
                        } catch (e: Exception) {
                            Log.v(TAG, "[scan] miss ip=$ip port=$port err=${e.javaClass.simpleName}")
                        } finally {
                            latch.countDown()
                        }
                    }
                }
            }
            // Waits at most 1700 ms, the connect timeout plus 500 ms; hosts not found by then are
            // not waited for, since shutdownNow cancels the remaining tasks.
            latch.await(UPSTREAM_PROBE_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)
        } finally {
            executor.shutdownNow()
        }

        return candidates.firstOrNull { found.containsKey(it) }
    }

    private fun buildCandidates(currentGateway: String): List<String> {
        val parts = currentGateway.split(".").mapNotNull { it.toIntOrNull() }
        val candidates = mutableListOf<String>()

        if (parts.size == 4) {
            val a = parts[0]
            val b = parts[1]
            val c = parts[2]

            candidates.add("$a.$b.1.1")
            // Skipped when the third octet is 0, so no negative octet is produced.
            if (c > 0) candidates.add("$a.$b.${c - 1}.1")
            candidates.add("$a.$b.0.1")
            candidates.add("$a.$b.100.1")
        }

        // 固定候选；系统属性 netmon.gateway.candidates（逗号分隔）替换
        candidates.addAll(
            System.getProperty("netmon.gateway.candidates")?.split(",")?.map { it.trim() } ?: listOf(
                "192.168.1.1",
                "192.168.0.1",
                "192.168.100.1",
                "10.0.0.1",
                "172.16.0.1"
            )
        )

        // Drops the current gateway and malformed entries, such as bad property values; distinct
        // keeps first occurrences, so priority order survives.
        return candidates
            .filter { it != currentGateway && isValidIpv4(it) }
            .distinct()
    }

    private fun isValidIpv4(value: String): Boolean {
        val parts = value.split(".")
        if (parts.size != 4) return false
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    /** 判断是否为私网 IPv4（10/172.16-31/192.168） */
    private fun isPrivateIpv4(value: String): Boolean {
        val p = value.split(".").mapNotNull { it.toIntOrNull() }
        // mapNotNull drops non-numeric parts, so "10.x.0.1" shrinks to three parts and is rejected
        // here.
        if (p.size != 4) return false
        if (p[0] == 10) return true
        if (p[0] == 172 && p[1] in 16..31) return true
        if (p[0] == 192 && p[1] == 168) return true
        return false
    }
}
