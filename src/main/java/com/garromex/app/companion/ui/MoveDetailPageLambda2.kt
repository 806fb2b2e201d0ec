/*
 * Binds the MonView, a move index, colors, both text metrics and a tap callback to a ColumnScope
 * content block. That block forwards them with the Boolean flag, Composer and Int to
 * moveDetailColumn.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.ui.theme.CellColors

class MoveDetailPageLambda2(
    private val `$view`: MonView,
    private val `$index`: Int,
    private val `$colors`: CellColors,
    private val `$metrics`: GbaTextMetrics,
    private val `$boldMetrics`: GbaTextMetrics,
    private val `$onTap`: Function1<Int, Unit>,
) : Function4<ColumnScope, Boolean, Composer, Int, Unit> {
    override operator fun invoke(p1: ColumnScope, p2: Boolean, p3: Composer, p4: Int) {
        // $index and $onTap are fixed for each instance, so showing another move's column needs a
        // new wrapper.
        moveDetailColumn(`$view`, `$index`, `$colors`, `$metrics`, `$boldMetrics`, `$onTap`, p1, p2, p3, p4)
    }
}
