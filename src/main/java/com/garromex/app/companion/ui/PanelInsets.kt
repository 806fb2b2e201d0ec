package com.garromex.app.companion.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect

/** The window a [PanelHeader] sits in: its side and top insets and its corner radius, in px. */
class PanelWindowInset(val side: Float, val top: Float, val radius: Float)

/** The enclosing window's insets, for headers that bleed to its edges; null outside a window. */
val localWindowInset = staticCompositionLocalOf<PanelWindowInset?> { null }

/**
 * Fills the draw area with pixel-stair corners of their own radius each: top-left, top-right,
 * bottom-right, bottom-left (0 for a square corner), one GBA pixel to a step.
 */
fun DrawScope.drawPixelCornersRect(color: Color, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
    val pixel = gbaPixelPx(this)
    val w = size.width / 2f
    val h = size.height / 2f
    // Each quarter is clipped from a rectangle rounded by that quarter's own corner.
    listOf(Offset(0f, 0f) to topLeft, Offset(w, 0f) to topRight, Offset(w, h) to bottomRight, Offset(0f, h) to bottomLeft)
        .forEach { (o, r) -> clipRect(o.x, o.y, o.x + w, o.y + h) { drawPixelRoundRect(color, radius = r, pixel = pixel) } }
}
