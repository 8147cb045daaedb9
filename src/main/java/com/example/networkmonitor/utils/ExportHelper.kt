/*
 * Builds a plain-text ping report from the caller's labels, log lines and PingStats, writes it to
 * the app's external files directory, and opens it in a viewer through a FileProvider content URI.
 * The header, log and summary are written in that order. The file name and the header time come
 * from one Date, so the two always match. Any exception while building, writing or opening the
 * report is only logged through DebugLogger, and the caller gets no error back.
 */
package com.example.networkmonitor.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.networkmonitor.core.PingStats
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExportHelper {
    fun exportPingReport(
        context: Context,
        deviceName: String,
        netEnv: String,
        netDetail: String,
        duration: String,
        targetIp: String,
        detailedLog: List<String>,
        stats: PingStats // 传入具体的实体类
    ) {
        DebugLogger.logAction("openTxtFile executed")

        val now = Date()
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val fileNameFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val fileName = "Ping_Report_${fileNameFormat.format(now)}.txt"

        try {
            val sb = StringBuilder()
            sb.append("Network Monitor Report\n")
            sb.append("Report Generated: ${timeFormat.format(now)}\n")
            sb.append("------------------------------------------\n")
            sb.append("Device: $deviceName\n")
            sb.append("Net Env: $netEnv\nDetail: $netDetail\n")
            sb.append("Duration: $duration\nTarget: $targetIp\n\n")

            sb.append("Log Details:\n")
            // toList copies the log first, so the loop walks a snapshot instead of iterating the
            // caller's list directly.
            for (line in detailedLog.toList()) sb.append(line).append("\n")

            // Zero sent or zero received gives 0.0 instead of dividing by zero. For example, 20
            // sent with 3 lost gives 15.0% loss, and the average is total divided by the number
            // received.
            val lossRate = if (stats.sent > 0) (stats.lost.toDouble() / stats.sent) * 100 else 0.0
            val avg = if (stats.count > 0) stats.total / stats.count else 0.0

            sb.append("\n--- Stats Summary ---\n")
            sb.append("${stats.sent} sent, ${stats.count} rec, ${"%.1f".format(lossRate)}% loss\n")
            sb.append("min/avg/max = ${"%.1f".format(stats.min)}/${"%.1f".format(avg)}/${"%.1f".format(stats.max)} ms\n")

            val file = File(context.getExternalFilesDir(null), fileName)
            file.outputStream().use {
                it.write(sb.toString().toByteArray())
            }

            // Share the report through a content URI from the FileProvider
            val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(contentUri, "text/plain")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Checking for a handler first means that when no app opens text/plain, the user sees
            // a toast instead of an ActivityNotFoundException being thrown.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, "No app found to open the report file.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            DebugLogger.logEvent("ExportHelper: exportPingReport failed: ${e.message}")
        }
    }
}
