package com.garromex.app

import kotlin.math.abs
import kotlin.math.round
import kotlin.ranges.coerceAtLeast

/**
 * The running average refresh period, in nanoseconds, or 0 while too few
 * refreshes have been counted.
 */
internal class RefreshAverage {
    /** Refreshes counted in the current reading. */
    private var refreshes = 0L
    /** Nanoseconds those refreshes spanned. */
    private var nanos = 0L
    /** Frames in a row off the measured period. */
    private var offTicks = 0

    /** Adds one frame of [interval] nanoseconds at refresh period [fast] and returns the average period. */
    fun tick(interval: Long, fast: Double): Double {
        // A non-positive period would make the division below meaningless, so nothing is counted
        // and 0 is reported.
        if (fast <= 0.0) return 0.0
        // A rate that stays off the average for long enough makes the old reading
        // meaningless, so it starts over.
        offTicks = if (refreshes > 0L && abs(refreshes * fast / nanos - 1.0) > CHANGE) offTicks + 1 else 0
        // After 30 off frames in a row the count starts over. The average then reads 0 until 120
        // refreshes are counted again.
        if (offTicks >= CHANGED_TICKS) {
            refreshes = 0L
            nanos = 0L
            offTicks = 0
        }
        // A frame counts as its interval in whole periods, and never fewer than one. At a 16.7 ms
        // period, a 33.4 ms frame counts as 2, so a dropped frame does not stretch the average.
        refreshes += round(interval.toDouble() / fast).toLong().coerceAtLeast(1L)
        nanos += interval
        return if (refreshes >= MIN_REFRESHES) nanos.toDouble() / refreshes else 0.0
    }

    private companion object {
        /** Relative deviation that counts as off the measured period. */
        const val CHANGE = 0.03
        /** Refreshes needed before the average is reported. */
        const val MIN_REFRESHES = 120L
        /** Frames in a row off the measured period before the reading restarts. */
        const val CHANGED_TICKS = 30
    }
}
