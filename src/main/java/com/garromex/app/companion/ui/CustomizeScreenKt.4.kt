package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private fun canvasBounds(state: MutableState<Rect>): Rect = state.value

private fun slotBounds(state: MutableState<Rect>): Rect = state.value

private fun setThemeName(state: MutableState<String>, name: String) {
    state.value = name
}

private fun setCanvasBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun setSlotBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

// Outlines the highlighted slot, translated into the canvas' own coordinates and
// kept inside the canvas so the whole stroke stays visible.
private fun DrawScope.drawSlotHighlight(
    highlight: Animatable<Float, AnimationVector1D>,
    slot: Rect,
    color: Color,
    canvasBoundsState: MutableState<Rect>
) {
    val alpha = highlight.value
    // A fully faded highlight draws nothing.
    if (alpha <= 0f) return
    val strokeWidth = 3.dp.toPx()
    val inset = 2.dp.toPx()
    // Subtracting the canvas origin moves the slot into canvas-local pixels. The inset pushes the
    // outline 2dp past each side of the slot.
    val outline = Rect(
        slot.left - canvasBounds(canvasBoundsState).left - inset,
        slot.top - canvasBounds(canvasBoundsState).top - inset,
        slot.right - canvasBounds(canvasBoundsState).left + inset,
        slot.bottom - canvasBounds(canvasBoundsState).top + inset
    )
    val halfStroke = strokeWidth / 2
    // The stroke is centred on the rectangle's edge, so half its width falls outside. Clamping
    // each edge by halfStroke keeps it on the canvas. For example, 3dp at density 2 is a 6px
    // stroke, so left and top never go below 3px.
    val topLeft = Offset(outline.left.coerceAtLeast(halfStroke), outline.top.coerceAtLeast(halfStroke))
    val bottomRight = Offset(
        outline.right.coerceAtMost(size.width - halfStroke),
        outline.bottom.coerceAtMost(size.height - halfStroke)
    )
    drawRect(
        color = color.copy(alpha = alpha),
        topLeft = topLeft,
        size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
        style = Stroke(width = strokeWidth)
    )
}
