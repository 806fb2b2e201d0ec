package com.garromex.app.cloud

/** A game's newest remote version. */
data class CloudHead(
    val gameKey: String,
    val rev: Int,
    val versionId: String,
    val kind: VersionKind,
    val sha1: String,
    val size: Int,
    val platform: String,
    val title: String,
    val deviceId: String,
    val deviceName: String,
    val updatedAt: Long,
    val updateTime: String?,
    /** The head version's save summary, when one was sent. */
    val summary: SaveSummary?
)
