package com.garromex.app

import com.garromex.app.companion.data.fixed

// Frame-skip controller: tracks the CPU cost of drawn and skipped frames and the
// interval between frame starts, and decides how many frames to skip between draws.
class DsFrameSkip(
    private val budgetNanos: Long = DEFAULT_BUDGET_NANOS,
    private val maxSkip: Int = MAX_SKIP,
    private val frameNanos: Long = DS_FRAME_NANOS) {

    private var nextDraw = true
    private var streak = 0

    // How many frames to skip between draws: 0 = draw every frame,
    // N = skip N frames. Raised only after RAISE_FRAMES frames in a row behind
    // the DS period, lowered only after SETTLE_FRAMES frames in a row wanting
    // less, so a cost hovering near the budget can't make the rate pulse.
    var skip = 0
        private set
    private var lower = 0

    private var drawnAvg = 0.0      // draw-frame CPU cost (ns)
    private var skippedShare = 0.0  // skip-frame CPU cost as a fraction of drawnAvg

    // Start of the previous frame and the smoothed interval between frame starts (ns).
    private var lastStart = 0L
    private var periodAvg = frameNanos.toDouble()
    private var higher = 0

    /**
     * Returns (draw this frame, draw the next one). streak counts skipped frames since the last
     * draw, so with skip = 2 the sequence is draw, skip, skip, draw.
     */
    fun plan(): Pair<Boolean, Boolean> {
        val draw = nextDraw
        streak = if (draw) 0 else streak + 1
        nextDraw = (streak + 1) > skip
        return draw to nextDraw
    }

    // Call once per frame with its start time, its measured CPU cost and
    // whether it was drawn.
    fun frameDone(startNanos: Long, nanos: Long, drawn: Boolean) {
        if (lastStart != 0L) {
            // Clamped to 0..4 DS frames so a pause or a backwards clock step moves the average by
            // at most one bounded sample.
            val dt = (startNanos - lastStart).coerceIn(0L, frameNanos * 4).toDouble()
            periodAvg += (dt - periodAvg) / PERIOD_OVER
        }
        lastStart = startNanos
        if (drawn) {
            // The first drawn sample seeds the average instead of the average being pulled up
            // toward it from zero.
            drawnAvg += if (drawnAvg == 0.0) {
                nanos.toDouble()
            } else {
                (nanos - drawnAvg) / AVERAGE_OVER
            }
        } else if (drawnAvg > 0) {
            // Skipped cost is kept relative to drawnAvg, so it is only sampled once a drawn cost
            // exists.
            val ratio = nanos / drawnAvg
            skippedShare = if (skippedShare == 0.0) {
                ratio
            } else {
                skippedShare + (ratio - skippedShare) / AVERAGE_OVER
            }
        }
        // The skip is raised only while frames actually arrive later than the
        // DS period (by more than BEHIND), and only once that has lasted
        // RAISE_FRAMES frames; it drops to what the cost model asks for after
        // SETTLE_FRAMES frames of wanting less.
        val wanted = wanted()
        val behind = periodAvg > frameNanos * BEHIND
        when {
            wanted > skip -> {
                lower = 0
                if (behind) {
                    // Returning early keeps higher counting across frames; it resets only after a
                    // raise, when not behind, or when wanted stops exceeding skip.
                    higher++
                    if (higher < RAISE_FRAMES) return  // not behind long enough yet
                    skip = wanted                      // sustained behind → deepen
                }
                higher = 0
            }
            wanted < skip -> {
                higher = 0
                lower++
                if (lower >= SETTLE_FRAMES) {
                    skip = wanted
                    lower = 0
                }
            }
            else -> { lower = 0; higher = 0 }
        }
    }

    fun describe(): String {
        val skipped = if (skippedShare > 0.0) "${(skippedShare * 100.0).fixed(0)}% of that"
            else "not measured yet"
        return "drawn ${(drawnAvg / 1_000_000.0).fixed(1)} ms, skipped $skipped"
    }

    /**
     * drawnAvg and skippedShare survive a reset; only the schedule, the counters and the period
     * average start over.
     */
    fun reset() {
        nextDraw = true
        streak = 0
        skip = 0
        lower = 0
        higher = 0
        lastStart = 0L
        periodAvg = frameNanos.toDouble()
    }

    // Smallest skip whose average cost per frame, (drawn + skip * skipped cost)
    // / (skip + 1), fits within REACH of the budget; 1 while the cost of skipped
    // frames is still unknown, 0 if no skip up to maxSkip fits.
    private fun wanted(): Int {
        if (drawnAvg <= budgetNanos) return 0
        // A skipped frame's cost is only learned on skipped frames, so ask for 1 until one has
        // been measured.
        if (skippedShare == 0.0) return 1
        val growth = drawnAvg * skippedShare
        var s = 1
        while (s <= maxSkip) {
            // Example: drawn 28 ms and share 0.25 give growth 7 ms, with a limit of 14.21 × 1.1 ≈
            // 15.63 ms. s=1 costs 17.5 ms and s=2 costs 14 ms, so the result is 2.
            if ((drawnAvg + s * growth) / (s + 1) <= budgetNanos * REACH) return s
            s++
        }
        return 0
    }

    companion object {
        // Per-frame CPU budget: 85% of the DS frame (~59.83 Hz).
        val DEFAULT_BUDGET_NANOS = 14207846L
        val DS_FRAME_NANOS = 16715113L

        const val AVERAGE_OVER = 16.0
        const val MAX_SKIP = 3
        const val REACH = 1.1
        // Treat the content as behind once its presentation period is 5% above the DS period.
        const val BEHIND = 1.05
        // Ticks to wait before dropping back to a shallower skip (settle window);
        // prevents the rate from flip-flopping when cost hovers near the budget.
        const val SETTLE_FRAMES = 30
        /**
         * Each interval moves periodAvg by 1/60 of its gap, roughly a second of DS frames.
         */
        const val PERIOD_OVER = 60.0
        // Ticks of sustained "behind" before raising the skip.
        const val RAISE_FRAMES = 60
    }
}
