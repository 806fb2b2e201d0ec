package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
fun PbrBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier) {
        // Sky: radial gradient centred on the canvas, lighter toward the
        // centre and darkening toward the corners.
        val center = Offset(size.width / 2f, size.height / 2f)
        // 0.72 of the longer side reaches a little past the corners of a square canvas
        // (half-diagonal ≈ 0.707). On 1000×500 the corners sit near 0.78 of the radius, short of
        // the deep stop.
        val ctr = max(size.width, size.height) * 0.72f
        drawRect(
            brush = Brush.radialGradient(
                0.00f to PbrColors.cyan,
                0.38f to lerp(PbrColors.cyan, PbrColors.blue, 0.6f),
                0.70f to PbrColors.blue,
                1.00f to PbrColors.deep,
                center = center, radius = ctr,
            ),
        )
        // Bright ring: two concentric circles, each stroked in several passes
        // from wide and faint to thin and strong.
        val rad = min(size.width * 0.47f, size.height * 0.62f)
        val sw = 1.6f.dp.toPx()
        // Pairs are (stroke width multiplier, alpha). Each thinner, stronger pass lands on top of
        // the wider, fainter ones. The widest is 9 × 1.6dp = 14.4dp.
        val passes = listOf(9f to .10f, 5f to .18f, 2.5f to .35f, 1f to .95f)
        // The outer ring is drawn first. The inner ring sits 7dp inside it at 0.75 of each pass's
        // alpha.
        for ((fade, era) in listOf(1f to rad, 0.75f to rad - 7.dp.toPx())) {
            for ((widthMul, alpha) in passes) {
                drawCircle(
                    PbrColors.ring.copy(alpha = alpha * fade),
                    radius = era,
                    center = center,
                    style = Stroke(width = sw * widthMul),
                )
            }
        }
        // Gentle corner vignette.
        drawRect(
            brush = Brush.radialGradient(
                0.60f to Color.Transparent,
                1.00f to Color(0x66040A24),
                center = center, radius = ctr,
            ),
        )
    }
}

/**
 * Draw one PBR glass pill/button into [r], with sizes scaled by [unit].
 * Layered crisp edges instead of blurred shadows — rim → glass body →
 * gloss band → bottom bevel — plus a focus ring when [focused].
 */
fun DrawScope.drawPbrGlass(r: Rect, unit: Float, focused: Boolean, pressed: Boolean, body: Color? = null) {
    val corner = CornerRadius(4f * unit)
    val inset = 1.5f * unit
    if (focused) {
        // Filled ring just outside the pill, then a lighter outline closer in.
        val ring = r.inflate(2.2f * unit)
        drawRoundRect(PbrColors.focus, ring.topLeft, ring.size, CornerRadius(6f * unit))
        val glow = r.inflate(0.9f * unit)
        drawRoundRect(
            PbrColors.focusLight, glow.topLeft, glow.size, CornerRadius(5f * unit),
            style = Stroke(width = 0.8f * unit),
        )
    }
    // Metal rim.
    drawRoundRect(PbrColors.rim, r.topLeft, r.size, corner)
    // The 1.5-unit inset leaves the rim showing as a border.
    val inner = r.deflate(inset)
    val top = body ?: PbrColors.glassDark
    val topLight = body?.let { lerp(it, Color.White, 0.18f) } ?: PbrColors.glassLight
    val bodyBrush = Brush.verticalGradient(
        listOf(
            if (pressed) lerp(top, Color.White, 0.20f) else top,
            if (pressed) lerp(topLight, Color.White, 0.20f) else topLight,
        ),
        startY = inner.top, endY = inner.bottom,
    )
    drawRoundRect(bodyBrush, inner.topLeft, inner.size, CornerRadius(3f * unit))

    // Gloss band: the gloss colours over the top fifth of the body (at most
    // 16 units), clipped to the rounded body.
    val band = min(inner.height * 0.20f, 16f * unit)
    val clip = Path().apply { addRoundRect(RoundRect(inner, CornerRadius(3f * unit))) }
    val saved = drawContext.size // restored after the clipped drawing
    // The clip must be undone in finally, even if drawing throws. Otherwise it would limit
    // everything drawn after this pill.
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(clip)
        drawRect(
            Brush.verticalGradient(
                *PbrColors.gloss.mapIndexed { i, c -> (i / 3f) to c }.toTypedArray(),
                startY = inner.top, endY = inner.top + band,
            ),
            topLeft = Offset(inner.left, inner.top),
            size = Size(inner.width, band),
        )
        // Bright bevel line along the bottom edge.
        drawRect(
            Color.White.copy(alpha = 0.85f),
            topLeft = Offset(inner.left, inner.bottom - 1.2f * unit),
            size = Size(inner.width, 1.2f * unit),
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = saved
    }
}
