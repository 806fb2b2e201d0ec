package com.garromex.app.companion.ui

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The upright game screen from top to bottom: the game, then the companion band and the touch
 * pad with the grip between them. With the companion [underGame] the order is game, companion,
 * grip, pad; otherwise game, pad, grip, companion. The companion band is [ratio] times the width
 * high, kept inside the room the game and the reserve leave.
 */
object PortraitLayout {
    /** Where the grip sits against the companion band. */
    enum class Grip { ABOVE, BELOW }

    /** Rows in pixels from the top of the frame. */
    data class Arrangement(
        val gameBottom: Int,
        val gameAreaBottom: Int,
        val companionTop: Int,
        val companionHeight: Int,
        val gripTop: Int,
        val padTop: Int,
        val padBottom: Int,
        val grip: Grip,
    ) {
        /** Pixels the game area and the grip cover at the top of the companion band. */
        fun topInset(gripHeight: Int): Int {
            val over = if (grip == Grip.ABOVE) maxOf(gameAreaBottom, gripTop + gripHeight) else gameAreaBottom
            return (over - companionTop).coerceIn(0, companionHeight)
        }
    }

    /** A grip tap's answer: the next ratio, and whether the companion hides. */
    data class Step(val ratio: Float, val hide: Boolean)

    /** Companion heights a tap steps through and a drag snaps to, as shares of the room. */
    private val STOPS = floatArrayOf(0.25f, 0.5f, 1f)

    fun arrange(
        width: Int,
        height: Int,
        gameHeight: Int,
        gripHeight: Int,
        ratio: Float,
        underGame: Boolean,
        expand: Boolean = false,
        padStrip: Int = 0,
        hidden: Boolean = false,
    ): Arrangement {
        val h = height.coerceAtLeast(0)
        val game = gameHeight.coerceIn(0, h)
        val grip = gripHeight.coerceIn(0, h - game)
        val strip = if (underGame && padStrip > 0) minOf(padStrip, h / 3) else 0
        val room = (h - game - grip - strip).coerceAtLeast(0)
        val companion = if (hidden) 0 else (ratio * width.coerceAtLeast(0)).roundToInt().coerceIn(0, room)
        return if (underGame && !expand) {
            val gripTop = game + companion
            Arrangement(game, game, game, companion, gripTop, gripTop + grip, h, Grip.BELOW)
        } else {
            // The companion at the bottom; with expand the game area reaches down to the grip.
            val top = h - companion
            val gripTop = top - grip
            Arrangement(game, if (expand) gripTop else game, top, companion, gripTop, game, gripTop, Grip.ABOVE)
        }
    }

    /** The companion heights, in pixels, of the stops for this frame. */
    private fun stops(height: Int, gameHeight: Int, reserve: Int): List<Int> {
        val room = (height - gameHeight.coerceAtLeast(0) - reserve.coerceAtLeast(0)).coerceAtLeast(0)
        return STOPS.map { (room * it).roundToInt() }
    }

    /** The next stop above the current height; past the last one the companion hides, or starts over. */
    fun tap(width: Int, height: Int, gameHeight: Int, ratio: Float, reserve: Int, canHide: Boolean): Step {
        if (width <= 0) return Step(ratio, false)
        val now = (ratio * width).roundToInt()
        val stops = stops(height, gameHeight, reserve)
        val next = stops.firstOrNull { it > now + 1 }
        return when {
            next != null -> Step(next.toFloat() / width, false)
            canHide -> Step(ratio, true)
            else -> Step(stops.first().toFloat() / width, false)
        }
    }

    /** The ratio of the stop nearest to [ratio]. */
    fun snap(width: Int, height: Int, gameHeight: Int, ratio: Float, reserve: Int): Float {
        if (width <= 0) return ratio
        val now = ratio * width
        return stops(height, gameHeight, reserve).minBy { abs(it - now) }.toFloat() / width
    }
}
