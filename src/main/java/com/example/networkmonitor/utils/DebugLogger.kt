/*
 * Writes debug-level log lines under one tag, each marked by an emoji and a category label.
 */
package com.example.networkmonitor.utils

import android.util.Log

object DebugLogger {
    private const val TAG = "NetMonDebug"

    fun logAction(action: String) {
        Log.d(TAG, "🟢 [ACTION] $action")
    }

    fun logEvent(event: String) {
        Log.d(TAG, "🔵 [EVENT] $event")
    }

    fun logState(state: String) {
        Log.d(TAG, "🟡 [STATE] $state")
    }
}
