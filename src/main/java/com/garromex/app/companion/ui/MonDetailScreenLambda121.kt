/*
 * Holds six values for drawing the move highlight and, on each draw pass, forwards them unchanged
 * with the DrawScope to drawMoveHighlight.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.garromex.app.companion.data.MoveView

class MonDetailScreenLambda121(
    private val `$scale`: Float,
    private val `$selected`: Boolean,
    private val `$look`: OptionLook,
    private val `$highlighted`: Boolean,
    private val `$move`: MoveView,
    private val `$color`: Color,
) : Function1<DrawScope, Unit> {
    override operator fun invoke(p1: DrawScope) {
        // The DrawScope goes last, after the stored values, matching drawMoveHighlight's parameter
        // order.
        drawMoveHighlight(`$scale`, `$selected`, `$look`, `$highlighted`, `$move`, `$color`, p1)
    }
}
