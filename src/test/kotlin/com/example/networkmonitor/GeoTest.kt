/*
 * Exercises NetworkInfoCollector's city lookup against a local Geo stub, started on port 18083
 * before each case and stopped after it. Cases seed the collector's static city caches directly
 * and trigger a lookup through onNetworkChanged or fetchCityInfo. They poll until the background
 * lookup fills the caches, then read the report server name in both languages. Because the caches
 * are static, reset in tearDown keeps one case's city from reaching the next.
 */
package com.example.networkmonitor

import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.TestSupport.waitFor
import com.example.networkmonitor.network.NetworkInfoCollector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The speed test's server line: the geo lookup, its refetch on a network change and its fallback service. */
@RunWith(RobolectricTestRunner::class)
class GeoTest {
    private var geo: Process? = null

    @Before fun setUp() { geo = TestSupport.startStub("Geo", 18083) }
    @After fun tearDown() { TestSupport.reset(); TestSupport.stop(geo) }

    @Test
    fun aNetworkChangeClearsAndRefetchesTheCity() {
        TestSupport.wifi()
        // Seeding a stale city shows that a network change both drops it and loads the stub's
        // answer, so waitFor needs both language names filled.
        NetworkInfoCollector.cachedCity = "Old Town"
        NetworkInfoCollector.cachedCityEn = "Old Town"
        NetworkInfoCollector.onNetworkChanged(app)
        waitFor("refetched city") { NetworkInfoCollector.cachedCityZh == "杭州" && NetworkInfoCollector.cachedCityEn == "Hangzhou" }
        assertEquals("Hangzhou Internet Server", NetworkInfoCollector.formatServerNameForReport(true))
        assertEquals("杭州互联网服务器", NetworkInfoCollector.formatServerNameForReport(false))
        assertEquals("CN", NetworkInfoCollector.cachedCountryCode)
    }

    @Test
    fun aPinyinNameTheTablesDoNotKnowLeavesTheChineseNameAlone() {
        NetworkInfoCollector.cachedCityEn = "Wu Lin Zhen"
        NetworkInfoCollector.cachedCityZh = "武林镇"
        assertEquals("武林镇互联网服务器", NetworkInfoCollector.formatServerNameForReport(false))
        // The Chinese cache still holds 武林镇, yet a known English name wins: Su Zhou Shi yields 苏州
        // rather than the cached name.
        NetworkInfoCollector.cachedCityEn = "Su Zhou Shi"
        assertEquals("苏州互联网服务器", NetworkInfoCollector.formatServerNameForReport(false))
    }

    @Test
    fun theFallbackServiceFillsTheCityWhenTheFirstFails() {
        val first = System.getProperty("netmon.geo.ipwho")
        // Pointing the first service at a path the stub does not serve forces the fallback; the
        // finally block restores the property.
        System.setProperty("netmon.geo.ipwho", "http://127.0.0.1:18083/missing")
        try {
            NetworkInfoCollector.fetchCityInfo()
            waitFor("fallback city") { NetworkInfoCollector.cachedCityEn == "Hangzhou" }
            assertEquals("CN", NetworkInfoCollector.cachedCountryCode)
        } finally {
            System.setProperty("netmon.geo.ipwho", first)
        }
    }
}
