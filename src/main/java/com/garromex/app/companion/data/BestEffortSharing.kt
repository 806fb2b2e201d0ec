package com.garromex.app.companion.data

/**
 * The app version stamped on shared best-effort reports and the callback that sends a
 * [BestEffortReport].
 */
class BestEffortSharing(
    val appVersion: String,
    val send: (BestEffortReport) -> Unit,
)
