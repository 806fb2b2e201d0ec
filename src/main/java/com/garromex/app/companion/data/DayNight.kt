package com.garromex.app.companion.data

/**
 * The wall-clock day/night grade: an outdoor tint in integers (256 = unchanged), interpolated between
 * hour anchors on the phone's local clock. It applies only on outdoor maps and defers to games that
 * carry their own day/night cycle.
 */
object DayNight {
    val NONE = intArrayOf(256, 256, 256)
    private val NIGHT = intArrayOf(135, 150, 225)
    private val DAWN = intArrayOf(245, 220, 220)
    private val DUSK = intArrayOf(255, 200, 165)

    // (hour, tint) anchors; the tint is linearly interpolated between neighbouring anchors.
    private val KEYS = listOf(
        0f to NIGHT, 4.5f to NIGHT, 6.0f to DAWN, 7.5f to NONE, 16.5f to NONE,
        18.0f to DUSK, 19.5f to NIGHT, 24.0f to NIGHT,
    )

    /** Games that run their own day/night cycle. */
    val OWN_DAY_NIGHT = setOf(GameKind.UNBOUND, GameKind.HEART_AND_SOUL, GameKind.ELITE_REDUX)

    fun supported(gba: Boolean, blocked: Boolean, game: GameKind): Boolean =
        gba && !blocked && game !in OWN_DAY_NIGHT

    /** Interpolated tint for a local hour-of-day, wrapping past midnight. */
    fun at(hour: Float): IntArray {
        // Double modulo wraps any hour into [0, 24), so -1 becomes 23 and 25 becomes 1.
        val t = ((hour % 24f) + 24f) % 24f
        // The clamp keeps i + 1 a valid anchor index.
        val i = KEYS.indexOfLast { it.first <= t }.coerceIn(0, KEYS.size - 2)
        val (h0, c0) = KEYS[i]
        val (h1, c1) = KEYS[i + 1]
        // Guards against a zero-length span if two anchors share an hour.
        val f = if (h1 > h0) (t - h0) / (h1 - h0) else 0f
        // Example: at hour 5.25, between 4.5 (NIGHT) and 6.0 (DAWN), f = 0.5, so red = 135 + (245
        // - 135) * 0.5 = 190.
        return IntArray(3) { k -> (c0[k] + ((c1[k] - c0[k]) * f)).toInt() }
    }

    /** The tint for the phone's current local time-of-day. */
    fun now(): IntArray = at(localNow().let { it.hour + it.minute / 60f })

    /**
     * The current target tint: identity when the grade is off or any gate fails, else the wall-clock grade.
     */
    fun desired(enabled: Boolean, supported: Boolean, mapType: Int, tint: () -> IntArray = DayNight::now): IntArray =
        if (enabled && supported && outdoors(mapType)) tint() else NONE

    /** Whether a map type counts as outdoors; a negative (unknown) map type counts as outdoors. */
    fun outdoors(mapType: Int) =
        mapType < 0 || mapType in intArrayOf(0x1, 0x2, 0x3, 0x6)

    /**
     * Converges on a target tint by a bounded step per call and emits only when the whole-number tint
     * changes; while settled, a non-neutral tint is re-emitted every 60 calls. [reset] returns to neutral.
     */
    class Transition {
        private val current = floatArrayOf(256f, 256f, 256f)
        private val sent = intArrayOf(256, 256, 256)
        private var frames = 0

        fun reset() {
            current.fill(256f)
            sent.fill(256)
            frames = 0
        }

        fun step(target: IntArray, field: Boolean, apply: (Int, Int, Int) -> Unit) {
            // Off the field, the tint fades back to neutral instead of jumping.
            val t = if (field) target else NONE
            var animating = false
            for (i in 0..2) {
                val d = t[i] - current[i]
                // Snapping once within STEP lands exactly on the target. From 256 to 135, red
                // needs 31 calls.
                current[i] = if (kotlin.math.abs(d) < STEP) t[i].toFloat()
                else current[i] + kotlin.math.sign(d) * STEP
                val rounded = current[i].toInt()
                if (rounded != sent[i]) {
                    sent[i] = rounded
                    animating = true
                }
            }
            if (animating) apply(sent[0], sent[1], sent[2])
            else if (++frames % 60 == 0 && sent.any { it != 256 }) apply(sent[0], sent[1], sent[2])
        }

        companion object {
            private const val STEP = 4f
        }
    }
}
