package com.garromex.app.cloud

/** One device registered with the cloud account. */
data class CloudDevice(
    val did: String,
    val name: String,
    val model: String,
    val platform: String,
    val appVersion: String,
    val lastSeen: Long?,
    val revoked: Boolean
)
