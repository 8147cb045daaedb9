package com.example.networkmonitor.core

/**
 * 官方测速服务器数据传输对象
 * @param name 测速节点 (服务器名称)
 * @param sponsor 赞助商名称
 * @param host 服务器主机地址
 * @param uploadUrl 测速服务器上传接口地址
 * @param downloadUrl 测速服务器下载接口地址
 * @param pingUrl 测速服务器延迟接口地址
 */
data class OfficialServer(
    val name: String,
    val sponsor: String,
    val host: String,
    val uploadUrl: String,
    val downloadUrl: String,
    val pingUrl: String,
    // 网速测试结果字段
    var latency: Long = 9999L,
    var errorMsg: String = ""
)
