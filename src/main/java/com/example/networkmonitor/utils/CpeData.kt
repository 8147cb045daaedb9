package com.example.networkmonitor.utils

// CPE 模型数据
data class CpeData(
    val model: String, val firmware: String, val netType: String, val wanIp: String,
    val pci: String, val band: String, val rsrp: String, val sinr: String, val uptime: String
)
