/*
 * Checks a server for a newer Android build and downloads and launches installation of the APK.
 * Both network operations run on one background thread and report back only through callbacks
 * posted to the main thread. The update check normalises the caller's version, sends a GET
 * request, unwraps a code/message/data JSON envelope and maps data into a VersionInfo. The
 * download records its OkHttp call in a shared reference so cancelActiveDownload can abort it from
 * any thread. The download loop checks for cancellation at several points and deletes partial
 * files.
 */
package com.example.networkmonitor.network

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import com.example.networkmonitor.utils.TrustedTime

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * A singleton, so the HTTP client, executor and active-download slot are shared by all callers.
 */
object AppUpdateClient {

    private const val LOG_TAG = "NetMonVersion"

    /**
     * Long read and write timeouts allow slow transfers of large APKs, and every request passes
     * through the HttpBaseFallback interceptor.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(HttpBaseFallback.HttpBaseFallbackInterceptor())
        .build()

    /**
     * One thread runs all work in order, so an update check queued behind a download waits for it
     * to finish. The daemon flag keeps the thread from holding the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-update").apply { isDaemon = true }
    }
    /**
     * Every callback in this object is posted through this handler and so runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Holds the in-flight download call so another thread can cancel it; null means no download is
     * running.
     */
    private val activeDownload = AtomicReference<Call?>(null)

    fun checkForUpdates(
        currentVersion: String,
        onResult: (Result<VersionInfo>) -> Unit,
    ) {
        // Strips one leading v or V before trimming, so "v1.2.3" becomes "1.2.3". A leading space
        // stops the prefix from being removed.
        val cv = currentVersion.removePrefix("v").removePrefix("V").trim()
        val enc = Uri.encode(cv)
        val url = "$API_BASE_URL$VERSION_CHECK_PATH?platform_name=Android&current_version=$enc"
        Log.i(LOG_TAG, "checkForUpdates GET $url")

        io.execute {
            try {
                val req = Request.Builder().url(url).get().build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: "{}"
                    if (!resp.isSuccessful) {
                        Log.e(LOG_TAG, "checkForUpdates HTTP ${resp.code} body=${body.take(500)}")
                        main.post { onResult(Result.failure(IllegalStateException("HTTP ${resp.code}"))) }
                        return@use
                    }
                    Log.d(LOG_TAG, "checkForUpdates 响应(截断500): ${body.take(500)}")
                    val root = JSONObject(body)
                    val code = root.optInt("code", -1)
                    // Any non-zero business code is a failure, even when the HTTP status was
                    // successful.
                    if (code != 0) {
                        val msg = root.optString("message", "error")
                        Log.e(LOG_TAG, "checkForUpdates 业务code=$code message=$msg")
                        main.post { onResult(Result.failure(IllegalStateException(msg))) }
                        return@use
                    }
                    val data = root.optJSONObject("data")
                    // server_time is read before the null check on data. A missing data object
                    // yields 0, which skips the TrustedTime update.
                    val serverTime = data?.optLong("server_time", 0L) ?: 0L
                    if (serverTime > 0L) TrustedTime.onServerTime(serverTime)
                    if (data == null) {
                        Log.e(LOG_TAG, "checkForUpdates 无 data 字段")
                        main.post { onResult(Result.failure(IllegalStateException("missing data"))) }
                        return@use
                    }
                    // Absent fields fall back to defaults. currentVersion defaults to the
                    // normalised cv rather than the raw argument.
                    val info = VersionInfo(
                        platform = data.optString("platform", "Android"),
                        latestVersion = data.optString("latest_version", ""),
                        currentVersion = data.optString("current_version", cv),
                        hasUpdate = data.optBoolean("has_update", false),
                        downloadUrl = data.optString("download_url", ""),
                        releaseNotes = data.optString("release_notes", ""),
                        forceUpdate = data.optBoolean("force_update", false),
                        releaseDate = data.optString("release_date", ""),
                    )
                    Log.i(
                        LOG_TAG,
                        "checkForUpdates ok has_update=${info.hasUpdate} latest=${info.latestVersion} current=${info.currentVersion}",
                    )
                    main.post { onResult(Result.success(info)) }
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "checkForUpdates 异常", e)
                main.post { onResult(Result.failure(e)) }
            }
        }
    }

    /** 取消当前 APK 下载 */
    fun cancelActiveDownload() {
        // getAndSet clears the slot and cancels the call in one atomic step. It does nothing when
        // no download is active.
        activeDownload.getAndSet(null)?.cancel()
    }

    /**
     * 下载 [downloadUrl] 指向的 APK 并拉起系统安装界面（需 FileProvider）。
     * 可取消：[onCanceled] 在下载被取消后回调，未完成的文件会被删除。
     */
    fun downloadAndInstall(
        activity: Activity,
        downloadUrl: String,
        onProgress: (current: Long, total: Long) -> Unit,
        onError: (Throwable) -> Unit,
        onDone: () -> Unit,
        onCanceled: (() -> Unit)? = null,
    ) {
        io.execute {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !activity.packageManager.canRequestPackageInstalls()
                ) {
                    // Checked before any request is made. The fixed message string is what callers
                    // can match on to tell this case apart.
                    main.post { onError(IllegalStateException("NEED_INSTALL_PERMISSION")) }
                    return@execute
                }
                val req = Request.Builder().url(downloadUrl).get().build()
                val call = http.newCall(req)
                activeDownload.set(call)
                try {
                    call.execute().use { resp ->
                        if (!resp.isSuccessful) {
                            main.post { onError(IllegalStateException("Download HTTP ${resp.code}")) }
                            return@use
                        }
                        // Catches a cancel that arrives between the response headers and reading
                        // the body.
                        if (call.isCanceled()) {
                            main.post { onCanceled?.invoke() }
                            return@use
                        }
                        val body = resp.body ?: run {
                            main.post { onError(IllegalStateException("empty body")) }
                            return@use
                        }
                        // OkHttp returns -1 when the length is unknown, and then no progress is
                        // posted.
                        val total = body.contentLength()
                        val dir = activity.externalCacheDir ?: activity.cacheDir
                        // The fixed name means each download overwrites the previous APK in the
                        // same cache directory.
                        val out = File(dir, "NetworkMonitor_update.apk")
                        out.outputStream().use { fos ->
                            body.byteStream().use { input ->
                                val buf = ByteArray(8192)
                                var read: Int
                                var done = 0L
                                // With an 8192-byte buffer, a 20000-byte file reports progress
                                // 8192, 16384 and 20000, if each read fills the buffer.
                                while (input.read(buf).also { read = it } != -1) {
                                    if (call.isCanceled()) {
                                        out.delete()
                                        main.post { onCanceled?.invoke() }
                                        // This non-local return still closes both streams and runs
                                        // the finally block that clears activeDownload.
                                        return@execute
                                    }
                                    fos.write(buf, 0, read)
                                    done += read
                                    if (total > 0) {
                                        // Copies the running total so each posted lambda reports
                                        // the value at post time, not a later one.
                                        val d = done
                                        main.post { onProgress(d, total) }
                                    }
                                }
                            }
                        }
                        // Catches a cancel that arrives after the last read, before the installer
                        // is launched.
                        if (call.isCanceled()) {
                            out.delete()
                            main.post { onCanceled?.invoke() }
                            return@use
                        }
                        main.post {
                            try {
                                // The authority must match a FileProvider declared as packageName
                                // plus ".fileprovider" whose paths include the cache directory.
                                // Otherwise this throws and the error goes to onError.
                                val uri = FileProvider.getUriForFile(
                                    activity,
                                    "${activity.packageName}.fileprovider",
                                    out,
                                )
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "application/vnd.android.package-archive")
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    // Needed when the context cannot start activities in an
                                    // existing task; the read grant lets the installer open the
                                    // content URI.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                activity.startActivity(intent)
                                onDone()
                            } catch (e: Exception) {
                                onError(e)
                            }
                        }
                    }
                } finally {
                    // compareAndSet clears the slot only if it still holds this call, so a newer
                    // download's call is not removed.
                    activeDownload.compareAndSet(call, null)
                }
            } catch (e: Exception) {
                activeDownload.set(null)
                // InterruptedIOException also covers socket timeouts, so a timed-out download is
                // reported through onCanceled rather than onError.
                if (e is InterruptedIOException) {
                    main.post { onCanceled?.invoke() }
                    return@execute
                }
                val msg = e.message ?: ""
                // A canceled OkHttp call usually fails with an IOException mentioning
                // cancellation. The case-insensitive match on "cancel" also matches "Canceled".
                if (e is IOException && (msg.contains("Canceled", true) || msg.contains("cancel", true))) {
                    main.post { onCanceled?.invoke() }
                    return@execute
                }
                main.post { onError(e) }
            }
        }
    }

    /**
     * Opens the per-app "install unknown apps" screen. Below API 26 it does nothing.
     */
    fun openUnknownAppInstallSettings(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        }
    }
}
