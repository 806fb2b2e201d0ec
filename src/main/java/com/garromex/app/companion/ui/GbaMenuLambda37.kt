/*
 * Serves as content that takes a BoxWithConstraintsScope receiver. It passes its eleven captured
 * values (items, width bounds, columns, a vertical flag, four macro callbacks, metrics and
 * spacing), then the scope, Composer and Int, to gbaMenuContent37.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer

internal class GbaMenuLambda37(
    private val items: List<Pair<String, AllowedMacro?>>,
    private val minWidth: Float,
    private val maxWidth: Float,
    private val columns: Int,
    private val vertical: Boolean,
    private val onA: (AllowedMacro?) -> Unit,
    private val onB: (AllowedMacro?) -> Unit,
    private val onC: (AllowedMacro?) -> Unit,
    private val onD: (AllowedMacro?) -> Unit,
    private val metrics: GbaTextMetrics,
    private val spacing: Float,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) {
        // Forwarding p1 lets the callee read the box's measured constraints, such as its maxWidth.
        gbaMenuContent37(
    items,
    minWidth,
    maxWidth,
    columns,
    vertical,
    onA,
    onB,
    onC,
    onD,
    metrics,
    spacing,
    p1,
    p2,
    p3,
)
    }
}
