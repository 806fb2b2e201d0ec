package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage

/**
 * Captures the drawing state and hands it, together with the draw scope, to [draw].
 */
internal fun TouchControlsDraw(
    flag: Boolean,
    stage: TouchStage,
    bitmap: ImageBitmap?,
    rect: Rect,
    placed: TouchGeometry.Placed,
    style: TouchControlsStyle,
    measurer: TextMeasurer,
    family: FontFamily,
    selectedState: MutableState<TouchButton?>,
    draw: DrawScope.(
        Boolean,
        TouchStage,
        ImageBitmap?,
        Rect,
        TouchGeometry.Placed,
        TouchControlsStyle,
        TextMeasurer,
        FontFamily,
        MutableState<TouchButton?>,
    ) -> Unit,
): (DrawScope) -> Unit = { s: DrawScope ->
    s.draw(flag, stage, bitmap, rect, placed, style, measurer, family, selectedState)
}
