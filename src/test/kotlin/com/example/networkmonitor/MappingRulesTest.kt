/*
 * Checks mapping rules without a screen: NetworkInfoCollector's localised server name and
 * NetworkStateManager's channel, router-brand and LTE band lookups. It also covers GatewayHelper's
 * upstream discovery and override, and SpeedTestActivity's speed formatting. Edge inputs, such as
 * a 6 GHz frequency or an unknown EARFCN, pin each table's fallback text. Server sockets opened
 * for gateway discovery are kept in a list and closed in tearDown so the ports are free again.
 */
package com.example.networkmonitor

import android.content.Context
import android.telephony.TelephonyManager
import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.network.NetworkInfoCollector
import com.example.networkmonitor.network.NetworkStateManager
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.example.networkmonitor.utils.GatewayHelper
import com.example.networkmonitor.utils.PreferenceHelper
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mapping rules: city names, Wi-Fi and LTE labels, gateway candidates and speed formatting. */
@RunWith(RobolectricTestRunner::class)
class MappingRulesTest {
    private val sockets = mutableListOf<ServerSocket>()

    @After fun tearDown() { sockets.forEach { it.close() }; TestSupport.reset() }

    @Test
    fun serverCityIsLocalisedFromTheEnglishName() {
        NetworkInfoCollector.cachedCityEn = "Shenzhen"
        NetworkInfoCollector.cachedCity = "Shenzhen"
        assertEquals("Shenzhen Internet Server", NetworkInfoCollector.formatServerNameForReport(true))
        assertEquals("深圳互联网服务器", NetworkInfoCollector.formatServerNameForReport(false))
        // After the cache reset only the Chinese fields are set, and the 市 of 深圳市 is dropped from
        // the server name.
        NetworkInfoCollector.resetGeoCache()
        NetworkInfoCollector.cachedCity = "深圳市"
        NetworkInfoCollector.cachedCityZh = "深圳市"
        assertEquals("深圳互联网服务器", NetworkInfoCollector.formatServerNameForReport(false))
    }

    @Test
    fun wifiChannelsRouterBrandsAndLteBands() {
        val nm = NetworkStateManager(app)
        // 2412, 2437, 5180 and 5825 map to channels 1, 6, 36 and 165; 5955 is outside the table
        // and gets 未知.
        assertEquals(listOf("1", "6", "36", "165", "未知"), listOf(2412, 2437, 5180, 5825, 5955).map { nm.getChannelByFrequency(it) })
        assertEquals("TP-LINK", nm.getRouterBrand("b0:95:75:12:34:56"))
        // The 02:00:00:00:00:00 address and an unlisted prefix both fall back to the plain Wi-Fi
        // label.
        assertEquals("Wi-Fi", nm.getRouterBrand("02:00:00:00:00:00"))
        assertEquals("Wi-Fi", nm.getRouterBrand("12:34:56:78:9a:bc"))
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val bands = listOf(300, 3000, 6300, 9999).map { earfcn ->
            TestSupport.cellular(earfcn = earfcn)
            nm.getCellularDetails(tm).first.trim()
        }
        assertEquals(listOf("B1", "B7", "B20", "B?(9999)"), bands)
    }

    @Test
    fun upstreamCandidatesFollowTheGatewayInOrderAndOverridesMustBeValid() {
        // Gateway 127.0.5.1: candidates 127.0.1.1, 127.0.4.1, 127.0.0.1, 127.0.100.1, then the fixed ones.
        TestSupport.wifi(gateway = 0x0105007f)
        sockets += ServerSocket().apply { bind(InetSocketAddress("127.0.2.1", 8080)) }
        sockets += ServerSocket().apply { bind(InetSocketAddress("127.0.4.1", 8080)) }
        assertEquals("127.0.4.1", GatewayHelper.discoverUpstreamGateway(app))

        val prefs = PreferenceHelper(app)
        prefs.upstreamGatewayEnabled = true
        // An override that is not a valid IPv4 address is ignored and the gateway itself is
        // returned.
        prefs.upstreamGatewayIp = "300.1.1.1"
        assertEquals("127.0.5.1", GatewayHelper.effectiveGatewayIp(app, prefs))
        prefs.upstreamGatewayIp = "127.0.4.1"
        assertEquals("127.0.4.1", GatewayHelper.effectiveGatewayIp(app, prefs))
        prefs.upstreamGatewayEnabled = false
        assertEquals("127.0.5.1", GatewayHelper.effectiveGatewayIp(app, prefs))
    }

    @Test
    fun speedFiguresAreFormattedForDisplay() {
        // At 1000 and above the figure is rounded to a whole number (1234.56 gives 1235), below
        // that to one decimal, and NaN or negative values show 0.0.
        assertEquals(listOf("1235", "98.8", "0.0", "0.0"),
            listOf(1234.56, 98.76, Double.NaN, -1.0).map { SpeedTestActivity.formatSpeed(it) })
        assertEquals("52.5", SpeedTestActivity.boostMbpsForDisplay("50"))
        // Non-numeric text such as -- passes through the boost helper unchanged.
        assertEquals("--", SpeedTestActivity.boostMbpsForDisplay("--"))
    }
}
