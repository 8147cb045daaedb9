/*
 * Gathers what the tests share. It starts stub processes with the java launcher and polls them
 * until they accept connections. It sets up Robolectric shadows as Wi-Fi, LTE or no network, and
 * writes the privacy and advanced-feature flags. Its loops advance the main looper in step with
 * real time so background threads can post results. reset returns PingEngine, SpeedTestEngine and
 * other app singletons to idle, since they keep state from one test to the next.
 */
package com.example.networkmonitor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.core.SpeedTestEngine
import com.example.networkmonitor.network.NetworkInfoCollector
import com.example.networkmonitor.utils.AdvancedFeaturesManager
import com.example.networkmonitor.utils.CpeStatusManager
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** Helpers shared by the tests: stand-ins, Robolectric's network shadows, the main looper. */
object TestSupport {
    /**
     * Read anew on each access from the application Robolectric builds for the current test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts `java stubs/<name>.java args…` and waits until it listens on host:port. */
    fun startStub(name: String, port: Int, vararg args: String, host: String = "127.0.0.1"): Process {
        // The java launcher runs the single source file directly, with output and errors going to
        // target/stub-<name>.log.
        val p = ProcessBuilder(listOf("java", "stubs/$name.java") + args)
            .redirectErrorStream(true).redirectOutput(File("target/stub-$name.log")).start()
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            // Each attempt connects with a 200 ms timeout and retries after 100 ms for up to 30 s.
            // The first success returns the process.
            try { Socket().use { it.connect(InetSocketAddress(host, port), 200); return p } } catch (_: Exception) { Thread.sleep(100) }
        }
        p.destroyForcibly()
        fail("stand-in $name did not start")
        // fail always throws but is declared void, so this throw lets the function compile without
        // returning a Process.
        throw IllegalStateException()
    }

    /**
     * waitFor after destroyForcibly blocks until the process has exited, so the next test can
     * start a stub on the same port.
     */
    fun stop(vararg processes: Process?) = processes.forEach { it?.destroyForcibly()?.waitFor() }

    /** Wi-Fi as the active network, with the gateway at 127.0.0.1 unless told otherwise. */
    fun wifi(
        ssid: String = "HomeNet", bssid: String = "28:d2:44:01:02:03", frequency: Int = 5180,
        standard: Int = ScanResult.WIFI_STANDARD_11AX, rssi: Int = -48, linkSpeed: Int = 866,
        gateway: Int = 0x0100007f
    ) {
        activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            // WifiInfo reports an SSID inside double quotes, so the quotes are added here.
            setSSID("\"$ssid\""); setBSSID(bssid); setFrequency(frequency); setRssi(rssi); setLinkSpeed(linkSpeed)
        }
        // The Wi-Fi standard is set by reflection on the WifiInfo object itself.
        ReflectionHelpers.callInstanceMethod<Unit>(info, "setWifiStandard", ReflectionHelpers.ClassParameter.from(Int::class.java, standard))
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wm).setConnectionInfo(info)
        // DhcpInfo holds the gateway as an int whose lowest byte is the first octet, so 0x0100007f
        // is 127.0.0.1.
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { this.gateway = gateway })
    }

    /** Cellular LTE as the active network, from the telephony shadows. */
    fun cellular(operator: String = "Stub Mobile", country: String = "us", earfcn: Int = 1300, rsrp: Int = -95, rssnr: Int = 20) {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).apply {
            setNetworkOperatorName(operator)
            setNetworkCountryIso(country)
            setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
            setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
            // One registered LTE cell carrying the given EARFCN, RSRP and RSSNR, for code that
            // reads cell info.
            setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setEarfcn(earfcn).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRssnr(rssnr).build())
                .build()))
        }
    }

    private fun activeNetwork(type: Int, transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The legacy NetworkInfo and the capabilities describe the same connected network, so code
        // checking either one sees it.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the network activeNetwork returns after the info above
        // is set.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Drops every network, as when the Wi-Fi goes away. */
    fun noNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the active NetworkInfo is cleared; capabilities set earlier stay registered.
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    fun acceptPrivacy() {
        // A valid ANDROID_ID, as a device has, keeps the client UUID the same on every thread.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // commit writes synchronously, so an activity launched next sees the notice as accepted.
        app.getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit()
    }

    /** Advanced features granted from test code, with the master switch and the given features on. */
    fun grantAdvanced(vararg features: String) {
        AdvancedFeaturesManager.init(app)
        AdvancedFeaturesManager.grantEntitlement(AdvancedFeaturesManager.SOURCE_SUB, 0L)
        AdvancedFeaturesManager.setAdvancedEnabled(true)
        // Each feature is on only if its name is among features, and CPE auto-refresh is always
        // off.
        AdvancedFeaturesManager.setRouterStatusCardEnabled("router" in features)
        AdvancedFeaturesManager.setCpeAutoRefresh(false)
        AdvancedFeaturesManager.setDemoMode("demo" in features)
        AdvancedFeaturesManager.setStarryThemeEnabled("starry" in features)
        AdvancedFeaturesManager.setPingCurveEnabled("curve" in features)
    }

    /**
     * setup takes the activity through create, start, resume and visible.
     */
    fun <T : Activity> launch(cls: Class<T>): ActivityController<T> = Robolectric.buildActivity(cls).setup()

    /** Runs the main looper, its clock keeping pace with real time, until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass runs 50 ms of looper time, checks the condition, then sleeps 50 ms of real
            // time so background threads can work. The looper clock therefore moves no faster than
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // The latest toast goes into the failure message to show the screen's last message.
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})")
            Thread.sleep(50)
        }
    }

    /** Runs the main looper for [ms] of real and looper time. */
    fun run(ms: Long) {
        // Same pacing as waitFor, with no condition to end early.
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    fun text(root: Activity, id: Int): String = root.findViewById<TextView>(id).text.toString()
    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /** Every visible text under [v], for checks of a whole screen. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun uploads(kind: String): List<String> =
        File("target/backend-uploads.log").takeIf { it.exists() }?.readLines().orEmpty()
            .filter { it.startsWith("$kind\t") }.map { it.substringAfter('\t') }

    /** Leaves the app's singletons idle between tests. */
    fun reset() {
        if (PingEngine.isMonitoring) PingEngine.stopMonitoring()
        PingEngine.currentNetState = 0
        PingEngine.onAutoFinish = null
        if (SpeedTestEngine.isTesting) SpeedTestEngine.stopAll()
        // Each test starts its stand-ins afresh, so kept-alive connections to the last ones are dropped.
        ReflectionHelpers.getField<OkHttpClient>(SpeedTestEngine, "client").connectionPool.evictAll()
        // FileProvider keeps the roots of the first test's temporary folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        NetworkInfoCollector.resetGeoCache()
        // The CPE session is reset for the loopback address the tests use as gateway.
        CpeStatusManager.resetSession("127.0.0.1")
        // Deleting the log keeps one test's uploads out of the next test's checks.
        File("target/backend-uploads.log").delete()
    }
}
