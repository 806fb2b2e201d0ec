package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * A plus-shaped (“+” / cross) panel: a square notch of [notch] cut from each of the four corners,
 * capped at half the shorter side.
 */
class NotchedShape(private val notch: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The cap keeps opposite notches from crossing. For example, a 20 px notch on a 30×100
        // panel becomes 15 px, so the two side cuts meet in the middle.
        val c = with(density) { notch.toPx() }.coerceAtMost(min(size.width, size.height) / 2f)
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // plus outline, clockwise from just right of the top-left notch
            moveTo(c, 0f)
            lineTo(w - c, 0f)
            lineTo(w - c, c)
            lineTo(w, c)
            lineTo(w, h - c)
            lineTo(w - c, h - c)
            lineTo(w - c, h)
            lineTo(c, h)
            lineTo(c, h - c)
            lineTo(0f, h - c)
            lineTo(0f, c)
            // From here, close() draws the top-left notch's upper edge back to (c, 0).
            lineTo(c, c)
            close()
        }
        // This is a Generic outline because the cross is neither a rectangle nor a rounded
        // rectangle.
        return Outline.Generic(path)
    }
}
