/*
 * Holds the fixed values shown in demo mode: router status strings, an SSID, speed-test keyframes
 * in Mbps, and the speed-test server names and ping.
 */
package com.example.networkmonitor.utils

object DemoManager {
    const val CPE_MODEL = "Won W200"
    const val CPE_NET_TYPE = "5G SA"
    const val CPE_WAN_IP = "203.0.113.92"
    const val CPE_PCI = "432"
    const val CPE_BAND = "N78"
    const val CPE_RSRP = "-75 dBm"
    const val CPE_SINR = "19.5 dB"
    const val SSID = "Won_Ultra_5G"

    const val CPE_FIRMWARE = "V3.1.4_20250601"
    /**
     * Already in formatUptime's output form, because fetchCpeData returns it as it is.
     */
    const val CPE_UPTIME = "3天 14:22:07"

    // 测速关键帧 (Mbps)
    val DL_KEYFRAMES = doubleArrayOf(312.0, 785.0, 1234.0, 1687.0, 1949.0)
    val UL_KEYFRAMES = doubleArrayOf(312.0, 598.0, 789.0, 956.0, 1001.0)

    // 测速服务器设定
    const val SPEED_SERVER_ZH = "北京互联网服务器"
    const val SPEED_SERVER_EN = "Beijing Internet Server"
    const val SPEED_PING = "8"
}
