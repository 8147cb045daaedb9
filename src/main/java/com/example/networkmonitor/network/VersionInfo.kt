/*
 * Data class that holds one platform's release details: versions, update flags, download URL,
 * notes and date.
 */
package com.example.networkmonitor.network

data class VersionInfo(
    val platform: String,
    val latestVersion: String,
    val currentVersion: String,
    val hasUpdate: Boolean,
    val downloadUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val releaseDate: String
)
