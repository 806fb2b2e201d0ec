/*
 * Captures a PixelRoundedShape so that filling it becomes a function of a DrawScope and a Color,
 * delegated to drawRoundedFill.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class PlatinumButtonFill(
    private val shape: PixelRoundedShape,
) : (DrawScope, Color) -> Unit {
    override fun invoke(drawTwoTone: DrawScope, color: Color) {
        drawRoundedFill(drawTwoTone, color, shape)
    }
}
