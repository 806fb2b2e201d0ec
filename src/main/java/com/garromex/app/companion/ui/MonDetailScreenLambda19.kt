/*
 * Acts as a SubcomposeLayout measure policy for the detail panels. It stores the view, both text
 * metrics, the title, the content slot, the width and the items, and passes them with the measure
 * scope and constraints to measureMonDetailPanels.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

import com.garromex.app.companion.data.MonView

class MonDetailScreenLambda19(
    private val `$view`: MonView,
    private val `$metrics`: GbaTextMetrics,
    private val `$boldMetrics`: GbaTextMetrics,
    private val `$title`: String,
    private val `$content`: Function2<Composer, Int, Unit>,
    private val `$width`: Float,
    private val `$items`: List<*>,
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {
    override operator fun invoke(p1: SubcomposeMeasureScope, p2: Constraints): MeasureResult {
        // The MeasureResult is returned unchanged, so measureMonDetailPanels alone decides sizing
        // and placement.
        return measureMonDetailPanels(`$view`, `$metrics`, `$boldMetrics`, `$title`, `$content`, `$width`, `$items`, p1, p2)
    }
}
