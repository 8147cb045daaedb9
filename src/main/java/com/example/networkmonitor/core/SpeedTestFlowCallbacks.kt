/*
 * Bundles optional callbacks for a speed test's ping result, download and upload progress, and
 * completion.
 */
package com.example.networkmonitor.core

/**
 * Each callback defaults to null, so callers pass only the ones they need.
 */
data class SpeedTestFlowCallbacks(
    val onPingResult: ((Long?) -> Unit)? = null,
    val onDownloadProgress: ((Double) -> Unit)? = null,
    val onDownloadFinished: (() -> Unit)? = null,
    val onUploadProgress: ((Double) -> Unit)? = null,
    val onFullyComplete: (() -> Unit)? = null
)
