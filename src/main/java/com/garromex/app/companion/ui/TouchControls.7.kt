package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchPlace
import com.garromex.app.companion.TouchStage

/**
 * Area of the placed controls (offset by [sg]) that falls inside a band
 * [steal] wide, centred in [pad], running from [rowY] down [rowH].
 */
private fun coveredArea(placed: TouchGeometry.Placed, sg: Rect, pad: Float, steal: Float, rowH: Float, rowY: Float): Double {
    var sum = 0.0
    for (p in placed.items) {
        // The band runs from (pad - steal) / 2 to (pad + steal) / 2, so it is steal wide and
        // centred on pad / 2. For example, pad 100 and steal 20 give 40 to 60.
        val outerL = (p.left + sg.left).coerceAtLeast((pad - steal) / 2)
        val outerR = (p.right + sg.left).coerceAtMost((pad + steal) / 2)
        val outerT = (p.top + sg.top).coerceAtLeast(rowY)
        val outerB = (p.bottom + sg.top).coerceAtMost(rowY + rowH)
        // A control outside the band leaves the clamped edges crossed or equal and adds nothing.
        // Controls that overlap each other each add their own share.
        if (outerR > outerL && outerB > outerT) {
            sum += (outerR - outerL) * (outerB - outerT)
        }
    }
    return sum
}

/**
 * The editing canvas: the stage backdrop when [auto] is set, a dimming layer,
 * a dashed outline around the screen rect and the controls with edit handles.
 */
private fun drawLayoutEditorCanvas(
    auto: Boolean, stage: TouchStage, shot: ImageBitmap?, sg: Rect, placed: TouchGeometry.Placed,
    st: TouchControlsStyle, measurer: TextMeasurer, mono: FontFamily, selState: MutableState<TouchButton?>,
    canvas: DrawScope,
) {
                        // The backdrop must be drawn first so the dimming layer below darkens it.
                        if (auto) {
                            canvas.drawRect(Color.Black)
                            canvas.drawStage(stage, shot)
                        }
                        canvas.drawRect(Color(0x55000000))
                        canvas.drawRect(
                            Color(0x66FFFFFF), sg.topLeft, sg.size,
                            style = Stroke(width = canvas.gbaPixelPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
                        )
                        // Controls are drawn in the screen rect's coordinates.
                        canvas.translate(sg.left, sg.top) {
                            drawTouchControls(
                                placed, PadPaint(st), null, false, measurer, mono, selState.value, handles = true,
                            )
                        }
}

/** Shrink a button, undoing one grow step. */
private fun shrinkButton(
    button: TouchButton, stage: TouchStage, placed: State<TouchGeometry.Placed>,
    layoutState: MutableState<TouchLayout>,
) = touchLayoutEditorResize(stage, placed, layoutState, button, 0.9090909f)

/** Grow a button by a tenth. */
private fun growButton(
    button: TouchButton, stage: TouchStage, placed: State<TouchGeometry.Placed>,
    layoutState: MutableState<TouchLayout>,
) = touchLayoutEditorResize(stage, placed, layoutState, button, 1.1f)

/** Hide a button and clear the selection. */
private fun lockButton(
    button: TouchButton, stage: TouchStage,
    placed: State<TouchGeometry.Placed>, layoutState: MutableState<TouchLayout>,
    selectedState: MutableState<TouchButton?>,
) {
    touchLayoutEditorEdit(stage, placed, layoutState, button) { place -> place.copy(hidden = true) }
    // The selection is cleared so it does not keep pointing at the hidden button.
    selectedState.value = null
}

/** Take a button off the stage entirely. */
private fun withoutButton(
    stage: TouchStage, placed: Map<TouchButton, TouchPlace>, layoutState: MutableState<TouchLayout>,
    openState: MutableState<Boolean>, button: TouchButton,
) {
        // If the button is not in the map, the layout is still rewritten unchanged and the flag is
        // still cleared.
        layoutState.value = layoutState.value.withGame(stage.ds, placed - button)
        openState.value = false
}
