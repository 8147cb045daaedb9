/*
 * Retries requests aimed at the primary base URL against the other entries of BASE_URLS, in the
 * order that orderedBaseIndices gives. For each attempt the interceptor rewrites the URL prefix
 * and returns the first response that isUsable accepts. On that success it records the base in the
 * shared sticky state, which puts a backup base first for five minutes and is cleared when the
 * primary succeeds. Reads and writes of that state hold the object's monitor. A network exception
 * on the last attempt is rethrown, and a 5xx on the last attempt ends in an IOException.
 */
package com.example.networkmonitor.network

import android.util.Log
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * HTTP 主链路的 BASE URL 回退。
 *
 * 顺序（常量 [BASE_URLS]）：
 * 1. index 0 主链路 HTTPS
 * 2. index 1 兜底 HTTP（IP 直连）
 * 3. index 2 兜底 HTTPS
 *
 * 成功判定：2xx；401/403/404 等 4xx 也算服务在线，
 * 仅 5xx 与网络层异常才切下一条。
 *
 * HTTPS 请求只在 HTTPS 基址之间回退，不会落到明文 HTTP 基址上。
 *
 * 备线成功后记住该 index，5 分钟内优先尝试。
 */
object HttpBaseFallback {

    private const val LOG_TAG = "HttpBaseRetry"
    private const val STICKY_DURATION_MS = 5 * 60 * 1000L  // 5 分钟

    /** 最近一次成功的备用基址索引及其时间 */
    private data class StickyState(val baseIndex: Int, val timestamp: Long)

    /**
     * Index -1 with time 0 means no sticky base. Only indices above 0 are ever stored, so the
     * primary itself is never made sticky.
     */
    private var stickyBase: StickyState = StickyState(-1, 0L)

    private fun orderedBaseIndices(): List<Int> = synchronized(this) {
        val sticky = stickyBase.baseIndex
        val age = System.currentTimeMillis() - stickyBase.timestamp
        /**
         * Example: with three bases and sticky index 2 set 60 s ago, the order is [2, 0, 1]. Once
         * five minutes have passed it reverts to [0, 1, 2], even though the state itself is not
         * cleared.
         */
        if (sticky > 0 && sticky < BASE_URLS.size && age < STICKY_DURATION_MS) {
            // 刚成功的备线放第一位，其余按原顺序排在后面
            listOf(sticky) + BASE_URLS.indices.filter { it != sticky }
        } else {
            BASE_URLS.indices.toList()
        }
    }

    private fun rememberStickyBase(baseIndex: Int) {
        synchronized(this) {
            stickyBase = if (baseIndex > 0) {
                StickyState(baseIndex, System.currentTimeMillis())
            } else {
                // 主链路成功：清除 sticky，恢复正常顺序
                StickyState(-1, 0L)
            }
        }
        if (baseIndex > 0) {
            Log.i(LOG_TAG, "[Base][#$baseIndex] 成功 sticky 5min url=${BASE_URLS[baseIndex]}")
        }
    }

    /** 把请求 URL 的 [BASE_URLS]`[0]` 替换为固定顺序备线重试的 Interceptor */
    class HttpBaseFallbackInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val originalUrl = originalRequest.url.toString()

            // 只拦截使用 API_BASE_URL（主链路）的请求
            if (!originalUrl.startsWith(BASE_URLS[0])) {
                // Requests to any other URL pass through with a single attempt and no retry.
                return chain.proceed(originalRequest)
            }

            // For an HTTPS request the plain-HTTP base is filtered out, so with the default list
            // the order is [0, 2], or [2, 0] while 2 is sticky.
            val requireTls = originalRequest.isHttps
            val order = orderedBaseIndices().filter { index ->
                !requireTls || BASE_URLS[index].startsWith("https://", ignoreCase = true)
            }

            for ((loopIndex, baseIndex) in order.withIndex()) {
                val currentBase = BASE_URLS[baseIndex]
                val isLast = loopIndex == order.size - 1

                if (loopIndex > 0) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] 回退 url=$currentBase")
                }

                // replaceFirst swaps only the leading base, which the startsWith check guarantees
                // is there; for base 0 the URL stays unchanged.
                val retryUrl = originalUrl.replaceFirst(BASE_URLS[0], currentBase)
                val retryRequest = originalRequest.newBuilder().url(retryUrl).build()

                try {
                    val response = chain.proceed(retryRequest)
                    // A usable response is handed to the caller still open. An unusable 5xx one is
                    // closed before the next attempt so its connection is released.
                    if (isUsable(response, baseIndex)) {
                        rememberStickyBase(baseIndex)
                        return response
                    }
                    response.close()
                } catch (e: SocketTimeoutException) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] 连接超时 url=$currentBase err=${e.message}")
                    // A network failure moves on to the next base. Only the last base rethrows, so
                    // the caller sees that attempt's exception and not an earlier one.
                    if (isLast) throw e
                    continue
                } catch (e: SocketException) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] 连接失败 url=$currentBase err=${e.message}")
                    if (isLast) throw e
                    continue
                } catch (e: TimeoutException) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] 超时 url=$currentBase err=${e.message}")
                    if (isLast) throw e
                    continue
                } catch (e: IOException) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] IO异常 url=$currentBase err=${e.message}")
                    if (isLast) throw e
                    continue
                }
                if (!isLast) {
                    Log.w(LOG_TAG, "[Base][#$baseIndex] 失败或 5xx 继续回退 url=$currentBase")
                }
            }

            // Reached only when the last base answered with a 5xx, whose response has already been
            // closed.
            throw IOException("All base URLs exhausted")
        }

        /** 仅 5xx 视为该基址不可用（链路通但服务挂）；其余（含 4xx）都算可用 */
        private fun isUsable(response: Response, baseIndex: Int): Boolean {
            if (response.isSuccessful) {
                Log.i(LOG_TAG, "[Base][#$baseIndex] HTTP ${response.code} 可用")
                return true
            }
            // Any non-2xx code below 500, such as 404, counts as usable, so no further bases are
            // tried.
            if (response.code >= 500) {
                Log.w(LOG_TAG, "[Base][#$baseIndex] HTTP ${response.code} 不可用")
                return false
            }
            Log.i(LOG_TAG, "[Base][#$baseIndex] HTTP ${response.code} 可用（客户端错误）")
            return true
        }
    }
}
