package com.garromex.app.cloud

/** The device row that holds an active lease on a game. */
data class CloudLease(
    val deviceId: String,
    val deviceName: String,
    val heartbeat: Long
)
