/*
 * Carries the move list and its interaction state into a ColumnScope content block and forwards
 * everything, plus the Boolean flag, Composer and Int, to moveListColumn. Selection, hover, press
 * and anchoring are MutableState holders and the bounds are an Array, all passed by reference, so
 * whatever moveListColumn writes into them is visible to every other holder of the same objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.ui.theme.CellColors

class MonDetailScreenLambda47(
    private val `$moves`: List<MoveView>,
    private val `$metrics`: GbaTextMetrics,
    private val `$boldMetrics`: GbaTextMetrics,
    private val `$colors`: CellColors,
    private val `$index`: Int,
    private val `$selected`: MutableState<Int>,
    private val `$onSelect`: Function1<Int?, Unit>,
    private val `$count`: Int,
    private val `$view`: MonView,
    private val `$hovered`: MutableState<Int>,
    private val `$pressed`: MutableState<Int>,
    private val `$bounds`: Array<Rect?>,
    private val `$onTap`: Function0<Unit>,
    private val `$offset$delegate`: State<Dp>,
    private val `$visible`: MutableState<Int?>,
    private val `$anchored`: MutableState<Int>,
    private val `$progress$delegate`: State<Float>,
) : Function4<ColumnScope, Boolean, Composer, Int, Unit> {
    override operator fun invoke(p1: ColumnScope, p2: Boolean, p3: Composer, p4: Int) {
        // The two State delegates are forwarded as holders without being read here, so reading
        // their current values is left to moveListColumn.
        moveListColumn(`$moves`, `$metrics`, `$boldMetrics`, `$colors`, `$index`, `$selected`, `$onSelect`, `$count`, `$view`, `$hovered`,
            `$pressed`, `$bounds`, `$onTap`, `$offset$delegate`, `$visible`, `$anchored`, `$progress$delegate`, p1, p2, p3, p4)
    }
}
