/*
 * Fills the stored PixelRoundedShape with the given color on whatever DrawScope it is called with.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class PlatinumButtonLambda(@JvmField val shape: PixelRoundedShape) :
    Function2<DrawScope, Color, Unit> {
    override operator fun invoke(drawTwoTone: DrawScope, color: Color): Unit =
        drawTwoTone.drawRoundedFill(color, shape)
}
