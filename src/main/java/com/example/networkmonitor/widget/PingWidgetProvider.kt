/*
 * Draws every placed ping widget from PingEngine's live fields and the "net_mon" preferences, and
 * turns a button tap into starting or stopping PingEngine monitoring. System updates and both
 * custom broadcasts end in syncAllWidgets. It rebuilds one RemoteViews per widget id, setting
 * click targets, status text and colour, the button label and the per-target stats through
 * updateStatsView. Every label switches between English and Chinese based on the stored "isEng"
 * flag.
 */
package com.example.networkmonitor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.example.networkmonitor.core.PingEngine
import com.example.networkmonitor.core.PingStats
import com.example.networkmonitor.ui.main.MainActivity
import com.jalnono.networkmonitor.android.R

class PingWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        syncAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts to onUpdate and the related
        // callbacks; the custom actions below are then checked here.
        super.onReceive(context, intent)
        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, PingWidgetProvider::class.java)

        // A sync broadcast only redraws all widgets of this provider and leaves monitoring as it
        // is.
        if (intent.action == "ACTION_SYNC_PING_WIDGET_GLOBAL") {
            syncAllWidgets(context, manager, manager.getAppWidgetIds(componentName))
            return
        }

        if (intent.action == "ACTION_WIDGET_TOGGLE_PING_GLOBAL") {
            if (PingEngine.isMonitoring) {
                PingEngine.stopMonitoring()
            } else {
                // Starting uses the same preference keys and defaults that the widget shows while
                // idle; a missing or non-numeric count becomes 0.
                val sp = context.getSharedPreferences("net_mon", Context.MODE_PRIVATE)
                val ip1 = sp.getString("ip1", "192.168.1.1") ?: "192.168.1.1"
                val ip2 = sp.getString("ip2", "baidu.com") ?: "baidu.com"
                val limit = sp.getString("count", "0")?.toIntOrNull() ?: 0
                
                // The callback is empty; the widget reads results from PingEngine fields on the
                // next sync.
                PingEngine.startMonitoring(context.applicationContext, ip1, ip2, limit) {}
            }
            // Redraws right away so the button label and status follow the new isMonitoring value.
            syncAllWidgets(context, manager, manager.getAppWidgetIds(componentName))
        }
    }

    private fun syncAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_ping)

            // 1. 整个小部件点击跳转
            val mainIntent = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // CLEAR_TASK makes the launch discard the app's existing task and open MainActivity
            // fresh.
            val mainPending = PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_ping_root, mainPending)

            // 2. 按钮逻辑
            val toggleIntent = Intent(context, PingWidgetProvider::class.java).apply { action = "ACTION_WIDGET_TOGGLE_PING_GLOBAL" }
            // The +1000 offset keeps the toggle request codes apart from the open-app codes. Every
            // toggle carries the same action, so the button on any widget toggles the one shared
            // engine.
            val togglePending = PendingIntent.getBroadcast(context, appWidgetId + 1000, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_widget_ping_start, togglePending)

            // 3. 数据渲染
            val isMonitoring = PingEngine.isMonitoring
            val sp = context.getSharedPreferences("net_mon", Context.MODE_PRIVATE)
            val isEng = sp.getBoolean("isEng", false)
            
            // 监测中显示解析后的实际 IP，否则显示已保存的目标
            val finalIp1 = if (isMonitoring) PingEngine.resolvedIp1 else (sp.getString("ip1", "192.168.1.1") ?: "192.168.1.1")
            // When the display name differs from the resolved address, both are shown: the name
            // followed by the address in parentheses.
            val finalIp2 = if (isMonitoring) {
                val disp = PingEngine.displayTarget2
                val resolved = PingEngine.resolvedIp2
                if (disp != resolved) "$disp ($resolved)" else resolved
            } else (sp.getString("ip2", "baidu.com") ?: "baidu.com")

            // 状态逻辑：1 正常，2 波动，3 断开
            val statusStr = when (PingEngine.currentNetState) {
                1 -> if(isEng) "Normal" else "网络正常"
                2 -> if(isEng) "Unstable" else "波动中"
                3 -> if(isEng) "Offline" else "网络断开"
                else -> if(isMonitoring) (if(isEng) "Monitoring" else "监测中") else (if(isEng) "Standby" else "待机中")
            }
            
            val statusColor = when (PingEngine.currentNetState) {
                1 -> Color.parseColor("#34C759")
                2 -> Color.parseColor("#FF9500")
                3 -> Color.RED
                else -> Color.parseColor("#0A84FF")
            }

            views.setTextViewText(R.id.tv_widget_status, (if(isEng) "Status: " else "状态: ") + statusStr)
            // The state colour is used only while monitoring; otherwise the status is grey,
            // whatever currentNetState holds.
            views.setTextColor(R.id.tv_widget_status, if(isMonitoring) statusColor else Color.parseColor("#8E8E93"))

            // 按钮
            views.setTextViewText(R.id.btn_widget_ping_start, if (isMonitoring) (if(isEng) "Stop" else "停止监测") else (if(isEng) "Start" else "开始监测"))
            // RemoteViews cannot set a drawable directly, so setInt calls the view's
            // setBackgroundResource by name.
            views.setInt(R.id.btn_widget_ping_start, "setBackgroundResource", if (isMonitoring) R.drawable.widget_btn_gray_bg else R.drawable.widget_btn_blue_bg)

            updateStatsView(views, PingEngine.ip1Data, R.id.tv_widget_ip1_title, "IP 1 $finalIp1", R.id.tv_w_g_s_val, R.id.tv_w_g_l_val, R.id.tv_w_g_r_val, R.id.tv_w_g_delay)
            updateStatsView(views, PingEngine.ip2Data, R.id.tv_widget_ip2_title, "IP 2 $finalIp2", R.id.tv_w_e_s_val, R.id.tv_w_e_l_val, R.id.tv_w_e_r_val, R.id.tv_w_e_delay)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun updateStatsView(
        views: RemoteViews, stats: PingStats, 
        titleId: Int, titleStr: String,
        sValId: Int, lValId: Int, rValId: Int, delayId: Int
    ) {
        views.setTextViewText(titleId, "● $titleStr")

        // Example: 200 sent and 3 lost gives 1.5%, which is above 1.0 but not above 5.0, so the
        // values turn orange. With nothing sent, the rate is 0.0 and the colour is grey.
        val lossPct = if (stats.sent > 0) (stats.lost.toDouble() / stats.sent * 100.0) else 0.0
        // The average is total divided by count, with a zero count giving 0.0 instead of dividing.
        val avg = if (stats.count > 0) (stats.total / stats.count) else 0.0
        
        val color = when {
            stats.sent == 0 -> Color.parseColor("#AEA9B1")
            lossPct > 5.0 -> Color.RED
            lossPct > 1.0 -> Color.parseColor("#FF9500")
            else -> Color.parseColor("#34C759")
        }

        views.setTextViewText(sValId, "${stats.sent}")
        views.setTextViewText(lValId, "${stats.lost}")
        views.setTextViewText(rValId, String.format("%.1f%%", lossPct))
        
        // Min and max are printed exactly as PingStats holds them, with one decimal, even before
        // any reply has arrived.
        val minStr = String.format("%.1f", stats.min)
        val maxStr = String.format("%.1f", stats.max)
        val aveStr = String.format("%.1f", avg)
        views.setTextViewText(delayId, "Min:$minStr Max:$maxStr Ave:$aveStr ms")

        // 统一颜色
        views.setTextColor(sValId, color)
        // Only sent, lost and loss rate take the computed colour; the title and the delay line
        // keep the layout's colours.
        views.setTextColor(lValId, color)
        views.setTextColor(rValId, color)
    }
}
