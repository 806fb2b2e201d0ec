/*
 * Turns four corner radii into per-row insets so a rectangle's corners become pixel stairs; left
 * and right give x bounds at a local y, and breaks collects the y values where those bounds can
 * change.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Size
import kotlin.math.floor
import kotlin.math.max

/**
 * Left/right insets of a rectangle whose corners are cut into pixel stairs of height [step].
 */
private class Stairs(size: Size, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float, val step: Float) {
    val w = size.width
    val h = size.height
    private val limit = minOf(w, h) / 2
    private val tl = staircase(steps(topLeft))
    private val tr = staircase(steps(topRight))
    private val br = staircase(steps(bottomRight))
    private val bl = staircase(steps(bottomLeft))

    /**
     * Clamped to 0..limit, then floored to whole steps: r=10, step=4 gives 2.
     */
    private fun steps(r: Float) = floor(r.coerceAtMost(limit).coerceAtLeast(0f) / step).toInt()

    fun left(y: Float) = inset(y, tl, bl) * step
    fun right(y: Float) = w - inset(y, tr, br) * step

    /**
     * Rows within the top array use it; others count up from the bottom edge, and rows clear of
     * both corners get 0.
     */
    private fun inset(y: Float, top: IntArray, bottom: IntArray): Int {
        val i = floor(y / step).toInt()
        if (i < top.size) return top[i]
        val j = floor((h - y) / step).toInt()
        return if (j < bottom.size) bottom[j] else 0
    }

    /** Local y-coordinates of every corner-notch edge, shifted by [dy]. */
    fun breaks(into: FloatList, dy: Float) {
        into.add(dy)
        into.add(h + dy)
        for (i in 1..max(tl.size, tr.size)) into.add(i * step + dy)
        for (i in 1..max(bl.size, br.size)) into.add(h + dy - i * step)
    }
}
