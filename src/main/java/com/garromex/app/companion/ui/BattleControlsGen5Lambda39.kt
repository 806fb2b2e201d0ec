/*
 * A draw callback taking a DrawScope and a Boolean. It forwards ten captured layout values, then
 * the scope and that Boolean, to drawGen5FrameBackground.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.jvm.functions.Function2

class BattleControlsGen5Lambda39(
    val isSelected: Boolean,
    val frame: Rect?,
    val outerLeft: Float,
    val labelTop: Float,
    val outerRight: Float,
    val bodyTop: Float,
    val sideTopInset: Int,
    val state: G5,
    val leftSideInset: Float,
    val outerBottom: Float
) : Function2<DrawScope, Boolean, Unit> {
    /**
     * frame is nullable and reaches the callee unchecked. sideTopInset is the only Int among the
     * measurements.
     */
    override fun invoke(drawScope: DrawScope, pressed: Boolean) {
        drawGen5FrameBackground(
            isSelected, frame, outerLeft, labelTop, outerRight, bodyTop, sideTopInset, state, leftSideInset,
            outerBottom, drawScope, pressed
        )
    }
}
