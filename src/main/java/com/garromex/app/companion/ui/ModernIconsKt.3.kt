package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate

fun DrawScope.drawModernLogo() {
    val dim = size.minDimension
    val center = Offset(size.width / 2f, size.height / 2f)
    val outline = Color(0xFF26222A)
    val red = Color(0xFFE8382C)
    val redShade = Color(0xFFB8221A)
    val white = Color(0xFFFFFFFF)
    val whiteShade = Color(0xFFC9CDD8)
    val inset = dim * 0.03f
    val petalLength = dim * 0.4f
    val petalWidth = dim * 0.22f
    val strokeWidth = dim * 0.04f

    // Dark halo behind all eight petals
    for (angle in listOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f)) {
        rotate(angle, center) {
            // The halo extends one stroke width past each side; with dim 100, a 40 × 22 petal gets
            // a 48 × 30 halo.
            val grow = 2 * strokeWidth
            drawOval(
                outline,
                Offset(center.x + inset - strokeWidth, center.y - petalWidth / 2f - strokeWidth),
                Size(petalLength + grow, petalWidth + grow)
            )
        }
    }

    // Diagonal and vertical petals: lower half (angle > 180) red, upper half white
    for (angle in listOf(45f, 135f, 225f, 315f, 90f, 270f)) {
        val colorA: Color
        val colorB: Color
        // DrawScope.rotate turns clockwise on screen, so the 225°, 270° and 315° petals point
        // above the centre, matching the red top half of the horizontal petals.
        if (angle > 180f) {
            colorA = red
            colorB = redShade
        } else {
            colorA = white
            colorB = whiteShade
        }
        drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, colorA, colorB)
    }

    // Horizontal petals are split: red above the centre line, white below it
    for (angle in listOf(0f, 180f)) {
        // The clip sits outside the rotation, so it splits each horizontal petal along the
        // screen's centre line.
        clipRect(0f, 0f, size.width, center.y) {
            drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, red, redShade)
        }
        clipRect(0f, center.y, size.width, size.height) {
            drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, white, whiteShade)
        }
    }

    // Drawn after the petals to hide the red/white seam; its half-width 0.47 × dim equals inset +
    // petal length + halo stroke (0.03 + 0.4 + 0.04).
    drawRect(
        outline,
        Offset(center.x - 0.47f * dim, center.y - 0.022f * dim),
        Size(0.94f * dim, 0.044f * dim)
    )
    drawCircle(outline, dim * 0.2f, center)
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A0), Color(0xFFF2C21C)), center, dim * 0.18f),
        dim * 0.17f,
        center
    )
    drawCircle(outline, dim * 0.095f, center)
    drawCircle(white, dim * 0.065f, center)
}

private fun DrawScope.drawModernLogoPetal(
    center: Offset,
    inset: Float,
    pw: Float,
    ph: Float,
    stroke: Color,
    strokeWidth: Float,
    angleDeg: Float,
    colorA: Color,
    colorB: Color,
    isTop: Boolean? = null
) {
    rotate(angleDeg, center) {
        val half = pw / 2f
        val bounds = Rect(center.x + inset, center.y - half, center.x + inset + ph, center.y + half)
        drawModernLogoPetalFill(colorA, colorB, bounds)
        drawOval(stroke, bounds.topLeft, bounds.size, style = Stroke(strokeWidth))
    }
}

/**
 * The gradient runs corner to corner in the rotated frame, so the shading turns with each petal.
 */
private fun DrawScope.drawModernLogoPetalFill(colorA: Color, colorB: Color, bounds: Rect) {
    drawOval(
        Brush.linearGradient(listOf(colorA, colorB), bounds.topLeft, bounds.bottomRight),
        bounds.topLeft,
        bounds.size
    )
}
