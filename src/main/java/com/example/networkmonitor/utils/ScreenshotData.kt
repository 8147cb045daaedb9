package com.example.networkmonitor.utils

/**
 * 截图分享用的展示数据快照
 */
data class ScreenshotData(
    val deviceName: String,
    val pingCount: String,
    val netEnvText: String,
    val ip1: String,
    val ip2: String,
    val netSsid: String,
    val netBadge: String,
    val netParams: List<Pair<String, String>>,
    val cpeData: CpeData?,
    val statusText: String,
    val statusColor: Int,
    val outageCount: Int,
    val timerText: String,
    val lastDeadText: String?,
    val isLocked: Boolean,
    // IP1 数据
    val ip1Label: String,
    val ip1Sent: Int,
    val ip1Lost: Int,
    val ip1LossRate: Double,
    val ip1Min: Double,
    val ip1Max: Double,
    val ip1Ave: Double,
    // IP2 数据
    val ip2Label: String,
    val ip2Sent: Int,
    val ip2Lost: Int,
    val ip2LossRate: Double,
    val ip2Min: Double,
    val ip2Max: Double,
    val ip2Ave: Double,
    // 曲线采样
    val curveSamples1: List<Double> = emptyList(),
    val curveSamples2: List<Double> = emptyList(),
    val isEnglish: Boolean
)
