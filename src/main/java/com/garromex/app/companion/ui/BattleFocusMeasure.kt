/*
 * Captures layout inputs for battleFocusMeasure so it can act as a measure function that takes a
 * SubcomposeMeasureScope and Constraints and returns a MeasureResult. The object holds no mutable
 * state, so each call depends only on the captured values plus the scope and constraints it
 * receives.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

internal class BattleFocusMeasure(
    private val spacing: Float,
    private val items: List<BattlePokemonMenuItem>,
    private val mon: MonView,
    private val title: String,
    private val tables: PokedexTables,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val compact: Boolean,
    private val ratio: Float,
    private val wide: Boolean,
    private val columns: Int,
    private val reverse: Boolean
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {
    /**
     * The twelve captured values go first, then the scope and constraints; the MeasureResult is
     * returned unchanged.
     */
    override fun invoke(subcomposeMeasureScope: SubcomposeMeasureScope, constraints: Constraints) = battleFocusMeasure(this.spacing, this.items, this.mon, this.title, this.tables, this.metrics, this.smallMetrics, this.compact, this.ratio, this.wide, this.columns, this.reverse, subcomposeMeasureScope, constraints)
}
