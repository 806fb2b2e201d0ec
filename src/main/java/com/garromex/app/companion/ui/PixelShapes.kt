package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * One GBA pixel in physical pixels at this density: 20dp split into 16ths, rounded to whole
 * pixels and never below 1. At density 3 that is 60 / 16 = 3.75, which rounds to 4.
 */
fun gbaPixelPx(density: Density): Float =
    with(density) { (20.dp.toPx() / 16f).roundToInt().coerceAtLeast(1).toFloat() }

/**
 * How far each pixel row of a corner of [radius] steps in from the side, top row first, in whole
 * steps of [pixel]. A row's inset is where the circle crosses the middle of that row.
 */
private fun cornerInsets(radius: Float, pixel: Float): FloatArray {
    val n = (radius / pixel).roundToInt()
    return FloatArray(n) { k ->
        val d = radius - (k + 0.5f) * pixel
        val x = radius - sqrt(max(0f, radius * radius - d * d))
        (x / pixel).roundToInt() * pixel
    }
}

/** Adds a rounded rectangle whose corners are stairs of [pixel] steps, as one closed outline. */
private fun Path.addPixelRoundRect(topLeft: Offset, size: Size, radius: Float, pixel: Float) {
    val w = size.width
    val h = size.height
    if (w <= 0f || h <= 0f) return
    val p = pixel.coerceAtLeast(0.5f)
    // The stairs of two corners on one side never overlap.
    val insets = cornerInsets(radius.coerceIn(0f, min(w, h) / 2f).let { r -> min(r, (min(w, h) / 2f / p).toInt() * p) }, p)
    val n = insets.size
    val points = ArrayList<Offset>(8 * n + 4)
    if (n == 0) points += Offset(w, 0f)
    for (k in 0 until n) { points += Offset(w - insets[k], k * p); points += Offset(w - insets[k], (k + 1) * p) }
    if (n == 0) points += Offset(w, h)
    for (k in n - 1 downTo 0) { points += Offset(w - insets[k], h - (k + 1) * p); points += Offset(w - insets[k], h - k * p) }
    if (n == 0) points += Offset(0f, h)
    for (k in 0 until n) { points += Offset(insets[k], h - k * p); points += Offset(insets[k], h - (k + 1) * p) }
    if (n == 0) points += Offset(0f, 0f)
    for (k in n - 1 downTo 0) { points += Offset(insets[k], (k + 1) * p); points += Offset(insets[k], k * p) }
    moveTo(topLeft.x + points[0].x, topLeft.y + points[0].y)
    for (i in 1 until points.size) lineTo(topLeft.x + points[i].x, topLeft.y + points[i].y)
    close()
}

/** The outline of a rectangle of [size] at [topLeft] whose corners of [radius] are stairs of [pixel]. */
fun pixelRoundRectPath(size: Size, radius: Float, pixel: Float, topLeft: Offset = Offset.Zero): Path =
    Path().apply { addPixelRoundRect(topLeft, size, radius, pixel) }

/** A rounded rectangle with hard pixel-stair corners of [radius], one GBA pixel to a step. */
data class PixelRoundedShape(val radius: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(pixelRoundRectPath(size, with(density) { radius.toPx() }, gbaPixelPx(density)))
}

/** Fills a pixel-rounded rectangle: corners of [radius] drawn as stairs of [pixel]. */
fun DrawScope.drawPixelRoundRect(
    color: Color,
    topLeft: Offset = Offset.Zero,
    size: Size = this.size,
    radius: Float,
    pixel: Float = gbaPixelPx(this),
) {
    drawPath(pixelRoundRectPath(size, radius, pixel, topLeft), color)
}

/**
 * Strokes a pixel-rounded rectangle [thickness] wide inside its bounds: the ring between the outline
 * and the same outline inset by [thickness] with its radius shrunk by as much.
 */
fun DrawScope.drawPixelRoundFrame(
    color: Color,
    topLeft: Offset,
    size: Size,
    radius: Float,
    thickness: Float,
    pixel: Float = thickness,
) {
    val ring = Path().apply {
        fillType = PathFillType.EvenOdd
        addPixelRoundRect(topLeft, size, radius, pixel)
        addPixelRoundRect(
            Offset(topLeft.x + thickness, topLeft.y + thickness),
            Size(size.width - 2 * thickness, size.height - 2 * thickness),
            (radius - thickness).coerceAtLeast(0f), pixel,
        )
    }
    drawPath(ring, color)
}

/** Colour layers measured in GBA pixels, turned into physical pixels at [px] to the GBA pixel. */
fun List<Pair<Color, Int>>.inPx(px: Float): List<Pair<Color, Float>> = map { (color, width) -> color to width * px }

/** [layers] in physical pixels at [px] to the GBA pixel. */
@JvmName("layersInPx")
fun inPx(layers: List<Pair<Color, Int>>, px: Float): List<Pair<Color, Float>> = layers.inPx(px)

/**
 * A box in the GBA window style: the [layers] as nested frames, outermost first, each one its
 * thickness wide, and [fill] inside them. The corners have [radius] and step by the thinnest layer,
 * so a frame of 1-pixel layers steps in GBA pixels.
 */
fun DrawScope.drawLayeredBox(layers: List<Pair<Color, Float>>, fill: Color, radius: Float) {
    val pixel = layers.minOfOrNull { it.second }?.takeIf { it > 0f } ?: (radius / 3f).coerceAtLeast(1f)
    var off = 0f
    var r = radius
    for ((color, t) in layers) {
        drawPixelRoundFrame(color, Offset(off, off), Size(size.width - 2 * off, size.height - 2 * off),
            r.coerceAtLeast(0f), t, pixel)
        off += t; r -= t
    }
    drawPixelRoundRect(fill, Offset(off, off), Size(size.width - 2 * off, size.height - 2 * off),
        r.coerceAtLeast(0f), pixel)
}
