package com.garromex.app.companion.ui

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays the child out as a square: the side is the larger of its max intrinsic width and
 * its max intrinsic height at that width, capped by the smaller of the max constraints.
 * Every intrinsic query reports that same side.
 */
private object HudSquare : LayoutModifier {
    private fun side(m: IntrinsicMeasurable): Int {
        // Asked with unbounded height, so this is the child's widest natural width.
        val w = m.maxIntrinsicWidth(Int.MAX_VALUE)
        // For example, width 40 and height 52 at that width give a side of 52.
        return maxOf(w, m.maxIntrinsicHeight(w))
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // The smaller max bound keeps the square inside both axes; min constraints are not
        // consulted.
        val s = side(measurable).coerceAtMost(minOf(constraints.maxWidth, constraints.maxHeight))
        val placeable = measurable.measure(Constraints.fixed(s, s))
        return layout(s, s) { placeable.place(0, 0) }
    }

    /**
     * All four queries ignore the given size and answer the same side.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(m: IntrinsicMeasurable, height: Int) =
        side(m)
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(m: IntrinsicMeasurable, height: Int) =
        side(m)
    override fun IntrinsicMeasureScope.minIntrinsicHeight(m: IntrinsicMeasurable, width: Int) =
        side(m)
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(m: IntrinsicMeasurable, width: Int) =
        side(m)
}
