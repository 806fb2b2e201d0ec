/*
 * Immutable value pairing settings text with device, app-version and update-time fields.
 */
package com.garromex.app.cloud

data class CloudSettings(
    val text: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val updatedAt: Long,
)
