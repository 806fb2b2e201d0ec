/*
 * Sizes and centres the first child, using the full max constraints unless a window that is not
 * full screen is wanted, in which case companionWindowSize picks the size. The centred bounds are
 * written into the caller's box array during measurement, so readers see them after each layout
 * pass. An optional second child is measured at its own preferred size and placed beside the
 * content.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class SidePanelHostMeasurePolicy(
    private val window: Boolean,
    private val fullScreen: Boolean,
    private val box: IntArray,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        val (width, height) =
            if (window && !fullScreen) companionWindowSize(maxWidth, maxHeight, density)
            else maxWidth to maxHeight
        // A first child must exist; an empty list throws here.
        val content = measurables[0].measure(Constraints.fixed(width, height))
        val extra = measurables.getOrNull(1)?.measure(Constraints())
        // With maxWidth 1000 and width 600, left is 200, leaving 200 on each side.
        val left = (maxWidth - width) / 2
        val top = (maxHeight - height) / 2
        // Record the centred content bounds as left, top, right, bottom.
        box[0] = left
        box[1] = top
        box[2] = left + width
        box[3] = height + top
        return layout(maxWidth, maxHeight) {
            content.place(left, top)
            if (extra != null) {
                // The optional second child goes right of the content; without room there
                // it moves to the left side and is lowered a little.
                val gap = extra.width / 4
                val right = left + width
                val x = right + gap
                val limit = maxWidth - gap
                extra.place(
                    if (extra.width + x <= limit) x else right - extra.width - gap,
                    if (x + extra.width > limit) top + gap else top,
                )
            }
        }
    }
}
