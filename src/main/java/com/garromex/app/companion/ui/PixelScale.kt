package com.garromex.app.companion.ui

import kotlin.math.roundToInt

/**
 * Converts emulator-space coordinates (a 256×176 space) to layout units and
 * aligns every value to a whole-pixel grid of [d] layout units.
 *
 * The grid is `round(s)`, never smaller than 1, so snapped edges land on
 * whole pixels instead of between them.
 */
internal class PixelScale(val w: Float, val h: Float) {
    val sx = w / 256f
    val sy = h / 176f
    /**
     * The smaller axis factor keeps the 256×176 space inside both sides: at 800×528, sx is 3.125
     * and sy is 3, so s is 3.
     */
    val s = minOf(sx, sy)
    /** one grid step, in layout units */
    val d = s.roundToInt().coerceAtLeast(1).toFloat()
    /** caption font size: 1.3 × [s], rounded, at least 1 */
    val fightFont = (s * 1.3f).roundToInt().coerceAtLeast(1)
    /** vertical centre of the lens band (game row 71.5) */
    val bandY = 71.5f * sy

    /** snap to the grid (layout units) */
    fun snap(v: Float): Float = (v / d).roundToInt() * d
    fun x(v: Float): Float = snap(v * sx)
    fun y(v: Float): Float = snap(v * sy)
    fun len(v: Float): Float = snap(v * s)

    // Field outline rows for a position u in [0,1]: the bottom edge rises and
    // the top edge drops quadratically with u.
    fun fieldBottom(u: Float) = 135f - 22f * u * u
    fun fieldTop(u: Float) = -4f + 12f * u * u

    // Half-height of the lens band in game rows, for u in [0,1] across the width.
    fun lensHalf(u: Float): Float {
        val r = u * 128f
        return when {
            r <= 4f -> 26.5f
            // The three ramps meet, with 26.5 at r=4, 19 at r=64 and 9 at r=80, so the band edge
            // never jumps.
            r <= 64f -> 26.5f - (r - 4f) / 8f
            r <= 80f -> 19f - (r - 64f) / 16f * 10f
            else -> 9f
        }
    }
    /**
     * Band edges scale by sy, not s, so they follow the vertical stretch of the area.
     */
    fun lensTop(u: Float) = snap(bandY - lensHalf(u) * sy)
    fun lensBottom(u: Float) = snap(bandY + lensHalf(u) * sy)

    companion object {
        fun of(w: Float, h: Float) = PixelScale(w, h)
    }
}
