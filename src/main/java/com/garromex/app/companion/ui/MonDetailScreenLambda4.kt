/*
 * Matches the SubcomposeMeasureScope-and-Constraints signature of a subcompose measure policy. It
 * hands the captured view, text metrics, content, aside and rows to measureDetailLayout and
 * returns that function's MeasureResult as is.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import com.garromex.app.companion.data.MonView

internal class MonDetailScreenLambda4(
    private val view: MonView,
    private val sans: GbaTextMetrics,
    private val Mono: GbaTextMetrics,
    private val content: Function2<androidx.compose.runtime.Composer, Int, Unit>,
    private val aside: Float,
    private val rows: List<*>
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {
    /**
     * Runs on each measure pass with that pass's constraints, while the other six arguments stay
     * fixed.
     */
    override fun invoke(scope: SubcomposeMeasureScope, constraints: Constraints): MeasureResult {
        return measureDetailLayout(
            view, sans, Mono, content, aside, rows, scope, constraints
        )
    }
}
