package com.example.networkmonitor.network

/**
 * This tag is file-private, so only this file's log calls use it.
 */
private const val TAG = "NetMonCell"
