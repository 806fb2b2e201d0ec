package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/** A rectangle with square, stair-stepped corners. [step] is the size of one
 *  corner cut, density-scaled and capped at half the smaller side. */
class PixelCornerShape(private val step: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The cap keeps opposite cuts from crossing. For example, an 8 px step on a 12×40 shape
        // becomes 6.
        val s = with(density) { step.toPx() }.coerceAtMost(min(size.width, size.height) / 2)
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // Traces clockwise from just past the top-left corner. Each corner is a square notch s
            // wide and s deep.
            moveTo(s, 0f)
            lineTo(w - s, 0f); lineTo(w - s, s); lineTo(w, s)
            lineTo(w, h - s); lineTo(w - s, h - s); lineTo(w - s, h)
            lineTo(s, h); lineTo(s, h - s); lineTo(0f, h - s)
            lineTo(0f, s); lineTo(s, s)
            close()
        }
        return Outline.Generic(path)
    }
}
