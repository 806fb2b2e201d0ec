package com.garromex.app

/**
 * Adaptive group-size governor: grows the group size while groups land
 * with room under the emulated period, and shrinks it when they run over.
 * A pure state machine with no Android dependencies.
 */
class FfGroupFit {

    var size = 0
        private set

    /** EMA of the wall time one group takes; scaled down on each shrink. */
    private var avg = 0.0
    /** Consecutive in-room observations at the current size. */
    private var roomy = 0
    /** Adaptive probe interval in groups; resets to [PROBE_GROUPS] when a
     * trial completes, doubles (up to [MAX_WAIT_GROUPS]) when a trial is
     * cut short by a shrink. */
    private var wait = PROBE_GROUPS
    /** Groups observed since the last +1 probe; -1 when not probing. */
    private var trial = -1

    /**
     * The size starts at perTick, which is also the ceiling. Growth only recovers earlier shrinks.
     */
    fun reset(perTick: Int) {
        max = perTick
        size = perTick; avg = 0.0; roomy = 0
        wait = PROBE_GROUPS; trial = -1
    }

    /**
     * One group dispatched. [groupNanos]: wall time the group took.
     * [periodNanos]: emulated period (0 before any has been measured).
     */
    fun groupDone(groupNanos: Long, periodNanos: Long) {
        // Does nothing until a period is measured or when reset got perTick ≤ 0.
        if (size <= 0 || periodNanos <= 0) return
        // A group longer than several periods is a stall, not a sample.
        if (groupNanos > STALL_PERIODS * periodNanos) return
        // The first sample seeds the average directly.
        avg = if (avg == 0.0) groupNanos.toDouble()
              else avg + EMA * (groupNanos - avg)
        if (avg > periodNanos * OVER) {
            // Over budget: shrink by one only while the smaller size would
            // still keep at least KEEP of the period busy.
            roomy = 0
            // Worked example: size 4, period 16 ms, avg 17 ms is over 15.2 ms. The threshold is
            // 4*16/17*0.75 ≈ 2.82, so 3 ≥ 2.82 and the size shrinks.
            if (size > 1 && size - 1 >= size * periodNanos.toDouble() / avg * KEEP) {
                // A shrink during a trial marks the probe as failed, so the next probe waits twice
                // as long.
                if (trial >= 0) wait = minOf(wait * 2, MAX_WAIT_GROUPS)
                trial = -1
                // Rescales the average to the smaller group, giving 17*3/4 = 12.75 ms in the
                // example.
                avg = avg * (size - 1) / size
                size -= 1
            }
            return
        }
        // A trial that lasts PROBE_GROUPS without a shrink is committed.
        if (trial >= 0 && ++trial >= PROBE_GROUPS) {
            trial = -1
            wait = PROBE_GROUPS
        }
        if (trial < 0 && size < max && avg < periodNanos * ROOM) {
            if (++roomy >= wait) { roomy = 0; trial = 0; size += 1 }
        } else roomy = 0
    }

    /** Growth ceiling, set by [reset]. */
    private var max = 0

    companion object {
        const val PROBE_GROUPS = 60
        const val MAX_WAIT_GROUPS = 1_800
        const val STALL_PERIODS = 8
        const val EMA = 0.1
        const val ROOM = 0.85
        const val KEEP = 0.75
        const val OVER = 0.95
    }
}
