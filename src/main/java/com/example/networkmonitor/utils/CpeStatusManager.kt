package com.example.networkmonitor.utils

/**
 * File-private log tag for CPE status messages.
 */
private const val TAG = "NetMonCpe"
