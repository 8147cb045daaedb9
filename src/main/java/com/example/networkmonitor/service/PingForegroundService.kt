/*
 * Keeps the app in the foreground while monitoring by posting an ongoing notification, and does no
 * pinging itself. onStartCommand creates a low-importance channel on API 26 and up, then builds
 * the notification. Tapping the notification opens MainActivity. It then calls startForeground,
 * adding the data-sync service type on API 29 and up. Binding is not supported, so onBind returns
 * null.
 */
package com.example.networkmonitor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.utils.t
import com.jalnono.networkmonitor.android.R

/**
 * 监测期间的前台服务：只挂常驻通知让进程保活，PING 本身由 PingEngine 驱动。
 */
class PingForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "ping_monitor"
        /**
         * startForeground needs a non-zero notification ID, and reusing the same ID on every start
         * replaces the notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1001
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each start command rebuilds the channel and notification and enters the foreground again;
     * creating a channel whose ID already exists does not add a second channel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, t("网络监测", "Network Monitoring"), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The builder that takes a channel ID exists only from API 26; older releases need the
        // deprecated one-argument form.
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(R.drawable.ic_pulse)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(t("正在监测网络…", "Monitoring the network…"))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated service gets onStartCommand with a null intent, which this method never reads.
        return START_STICKY
    }
}
