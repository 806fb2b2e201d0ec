package com.garromex.app.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures the first child without a width limit and, when it would be
 * wider than the available space, swaps in the second child instead.
 */
internal object FittingVerdictPillPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // At least two children are required, or indexing throws.
        val full = measurables[0]
        val short = measurables[1]
        // The unbounded width reports the label's natural width. For example, with maxWidth 120
        // and a natural width of 150, the short child is used.
        val fullMeasure =
            full.measure(constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE))
        val pill =
            if (fullMeasure.width > constraints.maxWidth) {
                // The short child is measured only when needed. It keeps the incoming maxWidth and
                // may still be clipped.
                short.measure(constraints.copy(minWidth = 0))
            } else {
                fullMeasure
            }
        // Only the chosen child is placed, and the layout takes its size.
        return layout(pill.width, pill.height) { pill.place(0, 0) }
    }
}
