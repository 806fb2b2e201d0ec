package com.garromex.app.companion.ui

import kotlin.math.floor
import kotlin.math.max

/**
 * Slot HUD geometry resampled to the pane: the 86×57 layout scaled by an
 * integer unit u (at least 2), with an 8-unit left and a 6-unit top margin.
 */
class SlotGeometry(w: Float, h: Float) {
    val scale = minOf(w / 86f, h / 57f)
    /**
     * Example: a 300×200 pane gives scale 3.49 and u=3.
     */
    val u = max(2, floor(scale).toInt())
    val fx = u * 8f
    val fy = u * 6f
    /**
     * Sizes snap down to whole units after the margin and a 2-unit reserve, so w=344 with u=4
     * gives fw=304.
     */
    val fw = floor((w - fx - 2 * u) / u) * u
    val fh = floor((h - fy - 2 * u) / u) * u
    val bottom = fy + fh
    val dividerY = bottom - 19 * u
    val barY = dividerY + u
    val labelX = fx + 20 * u
    val barX = labelX + 11 * u
    val barRight = fx + fw - 4 * u
    val textX = fx + 30 * u
    // text rows: name and level sit at 30% and 74% of the space between
    // the top padding and the divider.
    val nameMid = fy + 3 * u + (dividerY - fy - 3 * u) * 0.30f
    val levelMid = fy + 3 * u + (dividerY - fy - 3 * u) * 0.74f
    val hpTextMid = barY + 7 * u + u * 3f
}
