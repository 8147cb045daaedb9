/*
 * Draws each speed widget from SpeedTestEngine's current values and starts a test from the widget
 * button. System updates and both custom broadcasts lead to syncAllWidgets. It rebuilds one
 * RemoteViews per widget id, covering the click targets, the download, upload and delay text, the
 * button state and whether the upload row is visible.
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
import com.example.networkmonitor.core.SpeedTestEngine
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.jalnono.networkmonitor.android.R

class SpeedWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        syncAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts; the two custom actions are
        // matched afterwards.
        super.onReceive(context, intent)
        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, SpeedWidgetProvider::class.java)

        if (intent.action == "ACTION_SYNC_SPEED_WIDGET_GLOBAL") {
            syncAllWidgets(context, manager, manager.getAppWidgetIds(componentName))
            return
        }

        if (intent.action == "ACTION_WIDGET_TOGGLE_SPEED_GLOBAL") {
            // The button only ever starts a test; tapping it while a test runs just triggers a
            // redraw.
            if (!SpeedTestEngine.isTesting) {
                SpeedTestEngine.startTest(context.applicationContext)
            }
            // Redraws at once so the button switches to its busy look as soon as isTesting reports
            // true.
            syncAllWidgets(context, manager, manager.getAppWidgetIds(componentName))
        }
    }

    private fun syncAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_speed)

            // CLEAR_TOP brings an existing SpeedTestActivity to the front and drops any activities
            // above it, without resetting the whole task.
            val mainIntent = Intent(context, SpeedTestActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            val mainPending = PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_speed_root, mainPending)

            val toggleIntent = Intent(context, SpeedWidgetProvider::class.java).apply { action = "ACTION_WIDGET_TOGGLE_SPEED_GLOBAL" }
            // The request code is offset by 1000 from the open-app code, so each widget keeps
            // separate PendingIntents for opening the app and for starting a test.
            val togglePending = PendingIntent.getBroadcast(context, appWidgetId + 1000, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_widget_speed_go, togglePending)

            views.setTextViewText(R.id.tv_widget_dl, SpeedTestEngine.currentDl)
            views.setTextViewText(R.id.tv_widget_ul, SpeedTestEngine.currentUl)
            views.setTextViewText(R.id.tv_widget_ping, "Delay: ${SpeedTestEngine.currentPing} ms")

            // While testing, the button shows "..." in grey, and the upload row is shown only
            // during the "UL" phase, so it stays hidden during the download phase.
            if (SpeedTestEngine.isTesting) {
                views.setTextViewText(R.id.btn_widget_speed_go, "...")
                views.setTextColor(R.id.btn_widget_speed_go, Color.parseColor("#8E8E93"))
                if (SpeedTestEngine.currentPhase == "UL") {
                    views.setViewVisibility(R.id.container_ul, android.view.View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.container_ul, android.view.View.GONE)
                }
            } else {
                views.setTextViewText(R.id.btn_widget_speed_go, "GO")
                views.setTextColor(R.id.btn_widget_speed_go, Color.parseColor("#0A84FF"))
                // When idle, the upload row stays visible only if the engine still holds an upload
                // value other than "0.0"; otherwise it is hidden.
                if (SpeedTestEngine.currentUl != "0.0" && SpeedTestEngine.currentUl.isNotEmpty()) {
                    views.setViewVisibility(R.id.container_ul, android.view.View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.container_ul, android.view.View.GONE)
                }
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
