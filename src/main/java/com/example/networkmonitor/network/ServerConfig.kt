package com.example.networkmonitor.network

/* ---------- HTTP 主链路 ----------
 * 后端域名/IP 集中定义于此，包括 HTTP 回退列表 BASE_URLS。
 */

/** HTTP 主链路 HTTPS 基址（index 0，所有 HTTP 业务的首选）。*/
val API_BASE_URL: String get() = BASE_URLS[0]

/** 版本查询路径。*/
const val VERSION_CHECK_PATH = "/api/version/latest"

/**
 * HTTP 回退列表（按顺序）：
 * 1. index 0：HTTPS 主链路
 * 2. index 1：HTTP 兜底（按 IP 直连）
 * 3. index 2：HTTPS 兜底
 * 系统属性 netmon.backend.urls（逗号分隔）整体替换此列表。
 */
val BASE_URLS: List<String> = System.getProperty("netmon.backend.urls")?.split(",")?.map { it.trim() } ?: listOf(
    "https://service-primary.example",
    "http://203.0.113.10",
    "https://service-backup.example",
)
