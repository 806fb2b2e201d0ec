package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun ModernIcon(glyph: ModernGlyph, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) { drawGlyph(glyph, color) }
}

/** Draws a glyph tinted with its top-to-low gradient. */
@Composable
fun ModernColorIcon(glyph: ModernGlyph, modifier: Modifier = Modifier) {
    // Render the glyph into an offscreen layer, then gate a tint gradient's alpha
    // by the glyph's coverage — laying it over the glyph would colour the whole
    // bounding box and turn every icon into a coloured square.
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // Only this layer's alpha survives SrcIn, so any opaque colour works here.
        drawGlyph(glyph, Color.White)
        drawRect(
            brush = Brush.verticalGradient(listOf(glyph.top, glyph.low)),
            blendMode = BlendMode.SrcIn,
        )
    }
}

/** A tile: rounded card, gradient fill, glossy highlight, glyph. */
@Composable
fun ModernTile(glyph: ModernGlyph, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Corner radius is 28% of the shorter side, about 13.4 px on a 48 px tile.
            val r = size.minDimension * 0.28f
            // Offset shadow first, then the fill on top of it.
            drawRoundRect(
                color = Color(0x261B2A55), topLeft = Offset(0f, size.height * 0.04f),
                size = size, cornerRadius = CornerRadius(r, r),
            )
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(glyph.top, glyph.low)),
                size = Size(size.width, size.height * 0.98f), cornerRadius = CornerRadius(r, r),
            )
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(Color(0x55FFFFFF), Color(0x00FFFFFF)),
                    endY = size.height * 0.5f,
                ),
                size = Size(size.width, size.height * 0.5f), cornerRadius = CornerRadius(r, r),
            )
            val pad = size.minDimension * 0.2f
            // The scale pivots at the translated origin, so the glyph's top-left stays at (pad,
            // pad).
            withTransform({
                translate(pad, pad)
                val sz = this@Canvas.size
                // The glyph is drawn to the full canvas size, so scaling by (width − 2·pad)/width
                // squeezes it into the inset box. For example, on a 48×48 tile pad is 9.6 and s is
                // 0.6, so the glyph spans 28.8 px between x = 9.6 and 38.4.
                val s = (sz.width - 2f * pad) / sz.width
                val sy = (sz.height - 2f * pad) / sz.height
                scale(s, sy, Offset.Zero)
            }) {
                drawGlyph(glyph, Color.White)
            }
        }
    }
}

/**
 * Glyph coordinates are in this 24x24 space; the helpers below map a point to the canvas as origin
 * + unit * coordinate.
 */
val GLYPH_GRID = Rect(0f, 0f, 24f, 24f)

/**
 * The parameter order is originX, unit, originY. With origin (10, 20), unit 2 and point (12, 6),
 * the result is (34, 32).
 */
internal fun glyphPoint(originX: Float, unit: Float, originY: Float, ox: Float, oy: Float): Offset =
    Offset(originX + unit * ox, originY + unit * oy)

internal fun glyphLine(
    scope: DrawScope,
    color: Color,
    unit: Float,
    originX: Float,
    originY: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    strokeUnits: Float = 2f,
) {
    // Stroke width scales with unit, so the default 2 units becomes 4 px at unit 2. Round caps
    // reach half a stroke past each endpoint.
    scope.drawLine(
        color = color,
        start = glyphPoint(originX, unit, originY, x1, y1),
        end = glyphPoint(originX, unit, originY, x2, y2),
        strokeWidth = strokeUnits * unit,
        cap = StrokeCap.Round
    )
}

internal fun glyphStroke(unit: Float, strokeUnits: Float = 2f): Stroke =
    Stroke(
        width = strokeUnits * unit,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round
    )

internal fun glyphRoundRect(
    scope: DrawScope,
    color: Color,
    unit: Float,
    originX: Float,
    originY: Float,
    ox: Float,
    oy: Float,
    width: Float,
    height: Float,
    radius: Float,
    filled: Boolean = true,
    strokeUnits: Float = 2f,
    fillColor: Color = color,
) {
    // Both branches paint with fillColor, and `color` only sets its default. The stroked outline
    // is centred on the edge, so half its width falls outside the box.
    if (filled) {
        scope.drawRoundRect(
            color = fillColor,
            topLeft = glyphPoint(originX, unit, originY, ox, oy),
            size = Size(width * unit, height * unit),
            cornerRadius = CornerRadius(radius * unit)
        )
    } else {
        scope.drawRoundRect(
            color = fillColor,
            topLeft = glyphPoint(originX, unit, originY, ox, oy),
            size = Size(width * unit, height * unit),
            cornerRadius = CornerRadius(radius * unit),
            style = glyphStroke(unit, strokeUnits)
        )
    }
}

internal fun glyphCircle(
    scope: DrawScope,
    color: Color,
    unit: Float,
    originX: Float,
    originY: Float,
    cx: Float,
    cy: Float,
    radius: Float,
    filled: Boolean = true,
    strokeUnits: Float = 2f,
    fillColor: Color = color,
) {
    if (filled) {
        scope.drawCircle(
            color = fillColor,
            radius = radius * unit,
            center = glyphPoint(originX, unit, originY, cx, cy)
        )
    } else {
        scope.drawCircle(
            color = fillColor,
            radius = radius * unit,
            center = glyphPoint(originX, unit, originY, cx, cy),
            style = glyphStroke(unit, strokeUnits)
        )
    }
}

/**
 * Unlike the rect and circle helpers, paths default to a stroke rather than a fill.
 */
internal fun glyphPath(
    scope: DrawScope,
    color: Color,
    unit: Float,
    filled: Boolean = false,
    strokeUnits: Float = 2f,
    build: Path.() -> Unit,
) {
    scope.drawPath(
        path = Path().apply(build),
        color = color,
        style = if (filled) Fill else glyphStroke(unit, strokeUnits)
    )
}

// Same grid → canvas conversion as glyphPoint, fed into Path ops instead of a draw call.
internal fun Path.moveTo(originX: Float, unit: Float, originY: Float, ox: Float, oy: Float) {
    moveTo(originX + unit * ox, originY + unit * oy)
}

internal fun Path.lineTo(originX: Float, unit: Float, originY: Float, ox: Float, oy: Float) {
    lineTo(originX + unit * ox, originY + unit * oy)
}

internal fun Path.quadTo(
    originX: Float,
    unit: Float,
    originY: Float,
    cx: Float,
    cy: Float,
    x: Float,
    y: Float,
) {
    // (cx, cy) is the control point and (x, y) the endpoint, both in grid units.
    quadraticBezierTo(originX + unit * cx, originY + unit * cy, originX + unit * x, originY + unit * y)
}

/** Two-tone ball: `ink` outline, middle band and button ring, `top` upper half, `low` lower half
 *  and button centre. Null colours fall back to dark grey, red and white. */
fun DrawScope.drawModernBall(top: Color?, low: Color?, ink: Color?) {
    // With a 100x80 area, radius is 40, inner is 34.4, the band is 6.4 tall, and the button ring
    // and centre are 12.8 and 8.
    val radius = size.minDimension / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    val outline = ink ?: Color(0xFF202020)
    // The outline is painted first, and the halves, inset to 86%, leave a 14% rim of it showing.
    drawCircle(color = outline, radius = radius, center = center)
    val inner = radius * 0.86f
    val topColor = top ?: Color(0xFFE83838)
    // Angles run clockwise from 3 o'clock, so 180° to 360° is the upper half and 0° to 180° the
    // lower.
    drawArc(topColor, 180f, 180f, true, Offset(center.x - inner, center.y - inner), Size(inner * 2, inner * 2))
    drawArc(low ?: Color.White, 0f, 180f, true, Offset(center.x - inner, center.y - inner), Size(inner * 2, inner * 2))
    // The band is drawn after both halves so it covers their seam.
    drawRect(outline, Offset(center.x - radius, center.y - 0.08f * radius), Size(2f * radius, 0.16f * radius))
    drawCircle(outline, radius * 0.32f, center)
    // This must follow the 0.32 circle, which leaves a ring 0.12 radius wide.
    drawCircle(low ?: Color.White, radius * 0.2f, center)
}

// --- Coffee mark ---
// Yellow cup with an `ink` border and handle, an `ink` saucer line and two grey steam wisps,
// drawn in the shared 24-unit grid centred in the draw area.
fun DrawScope.drawCoffeeMark(ink: Color) {
    // With a 48x32 area, k is 4/3 and the 32-px grid is offset 8 px horizontally.
    val k = size.minDimension / 24f
    fun p(ox: Float, oy: Float) = Offset(
        (size.width - 24f * k) / 2f + ox * k,
        (size.height - 24f * k) / 2f + oy * k
    )

    // Yellow cup body
    val cupFill = Color(0xFFFFDD00)
    drawRoundRect(
        color = cupFill,
        topLeft = p(5f, 9f),
        size = Size(11f * k, 10f * k),
        cornerRadius = CornerRadius(2.5f * k)
    )
    // Border around the whole cup in the theme's ink colour.
    drawRoundRect(
        color = ink,
        topLeft = p(5f, 9f),
        size = Size(11f * k, 10f * k),
        cornerRadius = CornerRadius(2.5f * k),
        style = Stroke(width = 1.6f * k)
    )

    // Handle -- same colour and weight as the cup border.
    drawArc(
        color = ink,
        startAngle = -90f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = p(14f, 11f),
        size = Size(5f * k, 5f * k),
        style = Stroke(width = 1.6f * k)
    )

    // Saucer
    drawLine(
        color = ink,
        start = p(3.5f, 21f),
        end = p(19.5f, 21f),
        strokeWidth = 1.8f * k,
        cap = StrokeCap.Round
    )

    // Two steam wisps above the rim, apart from the cup's outline.
    val wisps = Color(0xFF909090)
    // The wisps end at y 6.5, above the cup top at 9.
    drawLine(wisps, p(8.5f, 3.5f), p(8.5f, 6.5f), 1.4f * k, StrokeCap.Round)
    drawLine(wisps, p(12.5f, 3.5f), p(12.5f, 6.5f), 1.4f * k, StrokeCap.Round)
}

// --- Ko-fi mark ---
// White cup with an `ink` border and handle and a red heart on the cup body, drawn in the
// shared 24-unit grid centred in the draw area.
fun DrawScope.drawKofiMark(ink: Color) {
    val k = size.minDimension / 24f
    fun p(ox: Float, oy: Float) = Offset(
        (size.width - 24f * k) / 2f + ox * k,
        (size.height - 24f * k) / 2f + oy * k
    )

    // Cup body: pure white rounded rectangle.
    drawRoundRect(
        color = Color.White,
        topLeft = p(3f, 6f),
        size = Size(14f * k, 13f * k),
        cornerRadius = CornerRadius(3f * k)
    )
    // Border all around the cup.
    drawRoundRect(
        color = ink,
        topLeft = p(3f, 6f),
        size = Size(14f * k, 13f * k),
        cornerRadius = CornerRadius(3f * k),
        style = Stroke(width = 1.6f * k)
    )
    // Handle -- stroked half-ring in the ink colour.
    drawArc(
        color = ink,
        startAngle = -90f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = p(15f, 8.5f),
        size = Size(6f * k, 6.5f * k),
        style = Stroke(width = 1.6f * k)
    )
    // Heart -- filled, built from two cubic curves meeting at the bottom point.
    val heart = Path().apply {
        // The outline starts and ends at (10, 16.5) and mirrors about x = 10.
        moveTo(p(10f, 16.5f).x, p(10f, 16.5f).y)
        cubicTo(p(5f, 13f).x, p(5f, 13f).y, p(6f, 8.5f).x, p(6f, 8.5f).y, p(10f, 10.5f).x, p(10f, 10.5f).y)
        cubicTo(p(14f, 8.5f).x, p(14f, 8.5f).y, p(15f, 13f).x, p(15f, 13f).y, p(10f, 16.5f).x, p(10f, 16.5f).y)
        close()
    }
    drawPath(path = heart, color = Color(0xFFFF5E5B))
}

// --- Patreon mark ---
// A filled coral circle with an upright `ink` bar to its left, drawn in the shared 24-unit
// grid centred in the draw area.
fun DrawScope.drawPatreonMark(ink: Color) {
    val k = size.minDimension / 24f
    fun p(ox: Float, oy: Float) = Offset(
        (size.width - 24f * k) / 2f + ox * k,
        (size.height - 24f * k) / 2f + oy * k
    )

    // The circle spans x 7.5 to 20.5, leaving one unit between it and the bar, which ends at 6.5.
    // Both tops sit at y 3.
    drawCircle(
        color = Color(0xFFFF424D),
        radius = 6.5f * k,
        center = p(14f, 9.5f)
    )
    drawRoundRect(
        color = ink,
        topLeft = p(3f, 3f),
        size = Size(3.5f * k, 18f * k),
        cornerRadius = CornerRadius(1f * k)
    )
}
