/*
 * Converts two cumulative backend samples into per-second display rates: since subtracts the
 * earlier sample and divides each counter delta by the elapsed seconds.
 */
package com.garromex.app.companion.ui

/** One raw backend sample before conversion into display rates. */
data class PerformanceCounters(
    val atNanos: Long,
    val frames: Long,
    val shown: Long,
    val workNanos: Long,
    val snapshots: Long,
    val battleChecks: Long,
    val refreshes: Long = 0L,
) {
    fun since(previous: PerformanceCounters, maxWorkNanos: Long): PerfReading {
        val seconds = (atNanos - previous.atNanos) / 1_000_000_000.0
        // A timestamp that is equal or earlier yields an all-default reading instead of dividing
        // by a zero or negative span.
        if (seconds <= 0.0) return PerfReading()
        // Counter drops are clamped to zero, so a reset reads as 0/s.
        fun rate(delta: Long): Float = (delta.coerceAtLeast(0L) / seconds).toFloat()
        val frameDelta = (frames - previous.frames).coerceAtLeast(0)
        val workDelta = (workNanos - previous.workNanos).coerceAtLeast(0)
        // E.g. 50 ms of work over 2 s yields emulationLoad 2 (2.5 truncated).
        return PerfReading(
            fps = rate(frameDelta),
            shownFps = rate(shown - previous.shown),
            frameMs = if (frameDelta == 0L) 0f else (workDelta / frameDelta / 1_000_000.0).toFloat(),
            frameMaxMs = (maxWorkNanos / 1_000_000.0).toFloat(),
            emulationLoad = ((workDelta / 1_000_000_000.0 / seconds) * 100).toInt().coerceIn(0, 100),
            snapshotsPerSecond = rate(snapshots - previous.snapshots),
            battleChecksPerSecond = rate(battleChecks - previous.battleChecks),
            refreshHz = rate(refreshes - previous.refreshes),
        )
    }
}
