package com.garromex.app.companion.ui

/** One sampled performance reading. */
data class PerfReading(
    val fps: Float = 0f,
    val shownFps: Float = 0f,
    val latePerSecond: Float? = 0f,
    val frameMs: Float = 0f,
    val frameMaxMs: Float = 0f,
    /** Main-loop CPU cost, reported separately from [cpu]. */
    val emulationLoad: Int = 0,
    /** Whole-process CPU, or null when unknown. */
    val cpu: Int? = null,
    val cores: Int = 0,
    val refreshHz: Float = 0f,
    /** How many display refreshes arrive per presented frame. */
    val refreshesPerFrame: Int? = 0,
    val timerFallback: Int = 0,
    val speed: Float = 1f,
    val audioDropouts: Int? = 0,
    val batteryTempC: Float? = null,
    val thermal: Int = -1,
    val memoryMb: Int? = 0,
    val snapshotsPerSecond: Float = 0f,
    val battleChecksPerSecond: Float = 0f,
)
