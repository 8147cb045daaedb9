/*
 * Exercises backend call rules against JDK HttpServer instances on the loopback base ports, each
 * answering per path and recording every hit as port plus path. The base-fallback case sends
 * through an OkHttp client carrying HttpBaseFallbackInterceptor and always addresses the primary
 * port. The recorded hits therefore show which bases the interceptor tried, and in what order. The
 * uploader and update-check cases call the clients directly and wait for their asynchronous
 * results. Servers are stopped in tearDown so each case can bind the same ports again.
 */
package com.example.networkmonitor

import com.example.networkmonitor.network.AppUpdateClient
import com.example.networkmonitor.network.HttpBaseFallback
import com.example.networkmonitor.network.NetworkUploader
import com.example.networkmonitor.network.VersionInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Rules of the backend calls: the base-URL fallback of HttpBaseFallback (the settings give
 * BASE_URLS = 127.0.0.1:18080, :18081, https :18082), the uploader's path fallback and the update
 * check's error answers. Small servers on those ports answer as each case needs.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val servers = mutableListOf<HttpServer>()
    /**
     * Handler threads append while the test thread reads, so a copy-on-write list is used.
     */
    private val hits = CopyOnWriteArrayList<String>()

    @After fun tearDown() { servers.forEach { it.stop(0) }; TestSupport.reset() }

    /** A server on [port] that answers each path with the code [answer] picks and records the hit. */
    private fun serve(port: Int, answer: (String) -> Pair<Int, String>) {
        servers += HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readAllBytes()
                hits += "$port${ex.requestURI.path}"
                val (code, body) = answer(ex.requestURI.path)
                val b = body.toByteArray()
                // For HttpServer a length of -1 means no body, so empty answers send no content.
                ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
                if (b.isNotEmpty()) ex.responseBody.write(b)
                ex.close()
            }
            start()
        }
    }

    private val client = OkHttpClient.Builder().addInterceptor(HttpBaseFallback.HttpBaseFallbackInterceptor()).build()
    /**
     * Every request names the primary base, so any other port in hits was chosen by the
     * interceptor.
     */
    private fun get(path: String) = client.newCall(Request.Builder().url("http://127.0.0.1:18080$path").build()).execute().use { it.code }

    @Test
    fun baseFallbackMovesOnOnlyFor5xxAndStaysOnTheBackupThatAnswered() {
        var primary = 500
        serve(18080) { primary to "" }
        serve(18081) { 200 to "ok" }
        assertEquals(200, get("/a"))
        // The primary's 500 moves the call on to the next base, which answers 200.
        assertEquals(listOf("18080/a", "18081/a"), hits)

        // The backup that answered is tried first for a while.
        hits.clear(); primary = 200
        assertEquals(200, get("/b"))
        assertEquals(listOf("18081/b"), hits)

        // A 4xx from the primary counts as an answer: no fallback.
        servers.removeAt(1).stop(0)
        serve(18081) { 503 to "" }
        hits.clear(); primary = 404
        assertEquals(404, get("/c"))
        // The preferred backup now fails with 503, so the call goes back to the primary, and its
        // 404 is returned as the answer.
        assertEquals(listOf("18081/c", "18080/c"), hits)
        hits.clear()
        assertEquals(404, get("/d"))
        // After that, the primary is tried first again.
        assertEquals(listOf("18080/d"), hits)
    }

    @Test
    fun uploaderFallsBackToTheSecondPathOn404() {
        serve(18080) { path -> if (path == "/api/upload_feature") 200 to "{\"code\":0}" else 404 to "" }
        NetworkUploader.uploadFeature("0123456789abcdef", "Desk", "Model", "1.0.0", "settings", "open")
        TestSupport.waitFor("second path") { "18080/api/upload_feature" in hits }
        // The first path answers 404, so the uploader retries on the second path.
        assertEquals(listOf("18080/api/upload/feature", "18080/api/upload_feature"), hits)
    }

    private fun check(): Result<VersionInfo> {
        var result: Result<VersionInfo>? = null
        // The answer arrives through the callback, so check polls until it is set.
        AppUpdateClient.checkForUpdates("v1.0.0") { result = it }
        TestSupport.waitFor("update answer") { result != null }
        return result!!
    }

    @Test
    fun updateCheckReportsEachErrorAnswer() {
        var answer = 403 to ""
        serve(18080) { answer }
        assertEquals("HTTP 403", check().exceptionOrNull()!!.message)
        answer = 200 to "{\"code\":7,\"message\":\"maintenance\"}"
        assertEquals("maintenance", check().exceptionOrNull()!!.message)
        answer = 200 to "{\"code\":0}"
        assertEquals("missing data", check().exceptionOrNull()!!.message)
        answer = 200 to "{\"code\":0,\"data\":{\"latest_version\":\"1.2.0\",\"has_update\":true,\"download_url\":\"http://127.0.0.1:18080/a.apk\"}}"
        val ok = check().getOrThrow()
        assertTrue(ok.hasUpdate)
        // currentVersion drops the leading v of the version passed in.
        assertEquals("1.0.0", ok.currentVersion)
        assertTrue(hits.last().startsWith("18080/api/version/latest"))
    }
}
