/*
 * Chooses which of two pill labels to show, based on the width available. The resulting layout
 * always takes the exact size of the one child it places, at the top-left corner.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Shows the first child at its natural width; falls back to the second child when the first does not fit.
internal object FittingVerdictPillMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // At least two children are required, since fewer makes this index throw. A third or later
        // child is never measured or placed.
        val miniLabel = measurables[0]
        val statusLabel = measurables[1]
        // Removing the width cap gives the label's natural width even when it is wider than the
        // parent. The height limits stay as the parent set them.
        val miniPlaceable = miniLabel.measure(
            constraints.copy(
                minWidth = 0,
                maxWidth = Constraints.Infinity
            )
        )
        // With a maxWidth of 120, a first label 90 wide is kept, while one 150 wide falls back. An
        // exact width of 120 is still kept, and an unbounded parent always keeps the first label.
        val measuredPlaceable =
            if (miniPlaceable.width <= constraints.maxWidth) {
                miniPlaceable
            } else {
                // The fallback keeps the parent's max width, so it is never wider than the parent.
                // The first measurement is simply left unplaced.
                statusLabel.measure(constraints.copy(minWidth = 0))
            }
        return layout(measuredPlaceable.width, measuredPlaceable.height) {
            measuredPlaceable.place(0, 0)
        }
    }
}
