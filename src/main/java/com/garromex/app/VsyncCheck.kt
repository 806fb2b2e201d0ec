package com.garromex.app

import java.util.Locale
import kotlin.math.abs

/**
 * Measures how fast ticks actually arrive, one window at a time, and sets
 * that rate against the rate the screen can show. A rate faster than the
 * screen, or one that keeps jumping, marks the tick source unreliable until
 * enough clean windows in a row earn it back.
 */
class VsyncCheck {

    /** True once the rate says the tick source can't be trusted. */
    var unreliable = false
        private set

    /** Why [unreliable] is set, in words for the screen; null when trusted. */
    var reason: String? = null
        private set

    /** Rate of the last full window, in ticks per second. */
    @Volatile
    var lastRate = 0.0
        private set

    /** Clean windows the recovery path needs, doubling up to [MAX_RECOVER_WINDOWS]. */
    var recoverWindows = RECOVER_WINDOWS
        private set

    private var recentStrikes = ArrayDeque<Boolean>()
    private var cleanWindows = 0
    private var windowStartNanos = 0L
    private var windowFrames = 0
    private var lastFrameNanos = 0L

    /** Last window's rate, the baseline the steadiness and jump checks compare against. */
    private var lastGoodRate = 0.0

    /**
     * One tick. Restarts the window if the ticks went quiet for longer than
     * [GAP_NANOS], and re-derives the rate once per [WINDOW_NANOS].
     */
    @Synchronized
    fun tick(now: Long, displayMaxHz: () -> Float): Boolean {
        val previous = lastFrameNanos
        // lastFrameNanos is 0 only before the first tick.
        if (previous == 0L || now - previous > GAP_NANOS) {
            // First tick, or the ticks went quiet long enough that what we have
            // is not a rate: open a fresh window rather than judge a span that
            // was mostly absence.
            lastFrameNanos = now
            windowStartNanos = now
            windowFrames = 0
            // Cleared so the first window after a gap is neither steady nor a jump.
            lastGoodRate = 0.0
            return unreliable
        }
        lastFrameNanos = now
        windowFrames++

        val elapsed = now - windowStartNanos
        // Ticks accumulate until at least WINDOW_NANOS has passed since the window opened.
        if (elapsed < WINDOW_NANOS) return unreliable

        val frames = windowFrames
        windowStartNanos = now
        windowFrames = 0
        // E.g. 125 ticks over 1.02 s is about 122.5 ticks/s.
        val rate = frames * 1_000_000_000.0 / elapsed
        lastRate = rate
        val max = displayMaxHz().toDouble()
        // Close to the window before counts as steady.
        val steady = lastGoodRate > 0 &&
            abs(rate / lastGoodRate - 1) <= STEADY
        // A display we don't know the rate of is judged against a fixed ceiling.
        val over = if (max > 0) {
            // On a 60 Hz screen, above 126 is always a strike. Above 75 is a strike unless it is
            // within 5% of the previous window.
            rate > max * FAR || (rate > max * FAST && !steady)
        } else {
            rate > UNKNOWN_MAX_HZ
        }
        // A change over 25% counts only near or past the screen's rate. E.g. on 60 Hz, 50 then 70
        // is a 40% change, and 70 > 66 makes it a jump. With the rate unknown, both windows must
        // exceed STARVED_HZ.
        val jumped = lastGoodRate > 0 &&
            abs(rate / lastGoodRate - 1) > JUMP &&
            (if (max > 0) maxOf(rate, lastGoodRate) > max * OVER else minOf(rate, lastGoodRate) > STARVED_HZ)
        lastGoodRate = rate
        val struck = over || jumped

        // While untrusted, strikes are not queued. Any strike restarts the clean count.
        if (unreliable) {
            cleanWindows = if (struck) 0 else cleanWindows + 1
            if (cleanWindows >= recoverWindows) {
                unreliable = false
                reason = null
                recentStrikes.clear()
                cleanWindows = 0
                // Each recovery raises the bar: 10, 20, 40, 80, then it stays at 160.
                recoverWindows = (recoverWindows * 2).coerceAtMost(MAX_RECOVER_WINDOWS)
            }
            return unreliable
        }

        recentStrikes.addLast(struck)
        if (recentStrikes.size > RECENT) recentStrikes.removeFirst()
        // Two strikes among the last four windows trip it.
        if (recentStrikes.count { it } >= STRIKES) {
            unreliable = true
            cleanWindows = 0
            // Locale.ROOT keeps the digits ASCII whatever the device locale.
            val displayWords = if (max > 0) "%.0f Hz screen".format(Locale.ROOT, max) else "screen of unknown rate"
            reason = when {
                // When a window is both over and jumped, "faster" is the reason shown.
                over -> "%.0f ticks/s (faster than it) on a %s".format(Locale.ROOT, rate, displayWords)
                else -> "%.0f ticks/s (never settling) on a %s".format(Locale.ROOT, rate, displayWords)
            }
        }
        return unreliable
    }

    companion object {
        const val WINDOW_NANOS = 1_000_000_000L

        // Silence this long restarts the window rather than pronouncing on the gap.
        const val GAP_NANOS = 100_000_000L

        // Multiples of the screen's rate past which a window is a strike.
        const val FAR = 2.1
        const val FAST = 1.25
        const val OVER = 1.1

        const val UNKNOWN_MAX_HZ = 250.0

        const val STARVED_HZ = 50.0

        // Relative change from the window before: within STEADY is steady,
        // beyond JUMP is a jump.
        const val STEADY = 0.05
        const val JUMP = 0.25

        // Strikes needed among the most recent windows.
        const val STRIKES = 2
        const val RECENT = 4

        // Clean windows needed to be trusted again; each recovery doubles it.
        const val RECOVER_WINDOWS = 10
        const val MAX_RECOVER_WINDOWS = 160
    }
}
