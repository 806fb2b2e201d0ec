/*
 * Packs six values into a DrawScope callback, so a draw modifier can later call drawMoveOption
 * with them and the scope it supplies.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.MoveView

internal class MonDetailScreenLambda112(
    private val fraction: Float,
    private val highlighted: Boolean,
    private val look: OptionLook,
    private val selected: Boolean,
    private val view: MoveView,
    private val color: Long,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The DrawScope is always passed last, after the six captured values.
        drawMoveOption(
            fraction,
            highlighted,
            look,
            selected,
            view,
            color,
            drawScope,
        )
    }
}
