package com.garromex.app.cloud

/**
 * One version of a save stored in the cloud, with the device it came from and
 * an optional summary of its contents.
 */
data class CloudVersion(
    val id: String,
    val kind: VersionKind,
    val rev: Int?,
    val baseRev: Int?,
    val sha1: String,
    val size: Int,
    val platform: String,
    val deviceId: String,
    val deviceName: String,
    val createdAt: Long,
    val pinned: Boolean,
    val expireAt: Long?,
    val summary: SaveSummary?,
)
