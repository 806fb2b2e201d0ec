package com.garromex.app.game

import kotlin.math.ceil

/**
 * Paces emulator frames to [fps] from an externally supplied monotonic
 * clock, so the policy can be tested with synthetic timestamps.
 */
class FramePacer(var fps: Double = FPS) {
    private var lastSeconds = -1.0
    private var owed = 0.0

    /**
     * Frames to run for a tick observed at [nowSeconds], scaled by
     * [speed] (the fast-forward multiplier; 1.0 is real time).
     *
     * Credit accrues against wall time, and late ticks are clamped to
     * [MAX_CATCH_UP] frames of credit, so a stall or a backgrounded app
     * catches up by a few frames instead of bursting. [EARLY] lets a
     * frame run on a tick that arrives slightly before it is due.
     */
    fun framesAt(nowSeconds: Double, speed: Double = 1.0): Int {
        // Speed is capped at 64, so cap stays at most 192 frames per tick.
        require(fps.isFinite() && fps > 0 && speed.isFinite() && speed > 0 && speed <= 64)
        if (lastSeconds < 0) {
            lastSeconds = nowSeconds
            // One priming frame on the tick that starts the clock.
            return 1
        }
        // A clock that steps backwards counts as no elapsed time.
        val dt = (nowSeconds - lastSeconds).coerceAtLeast(0.0)
        lastSeconds = nowSeconds
        // Credit accrues for observed wall time (capped for a stale
        // timestamp), but at most MAX_CATCH_UP frames (scaled by speed)
        // execute per tick; the rest is spread over following ticks.
        owed += dt.coerceAtMost(MAX_CATCH_UP / fps) * fps * speed
        // Speed 0.5 still allows ceil(1.5) = 2 frames, and a tick never caps below one frame.
        val cap = ceil(MAX_CATCH_UP * speed).toInt().coerceAtLeast(1)
        val due = (owed + EARLY).toInt().coerceIn(0, cap)
        // Keep leftover credit only for normal ticks. After a stall,
        // carrying the excess would cause a later burst; drop it instead.
        owed = if (dt > MAX_CATCH_UP / fps) 0.0 else owed - due
        return due
    }

    /** Start a fresh pacing session: first tick primes again. */
    fun reset() {
        lastSeconds = -1.0
        owed = 0.0
    }

    companion object {
        // GBA and NDS native frame rates.
        const val FPS = 59.72750056960583
        const val NDS_FPS = 59.82609828808083
        const val MAX_CATCH_UP = 3

        /** Fraction of a frame credited ahead of time, so a tick that
         *  lands slightly early still runs its frame. */
        private const val EARLY = 0.25
    }
}
