/*
 * Draws the app's icon set, two brand marks and the app logo with Compose DrawScope calls, sizing
 * everything from the canvas's shorter side so each drawing stays square and centred. drawGlyph
 * picks a shape by the glyph's ordinal and builds it from local helpers that pass the grid scale
 * and centring offsets on to the glyph* functions. The two marks map their own 24-unit grid
 * through a local function o. AppLogo chooses between the vector logo and pixel-art rows.
 * drawModernLogo layers halos, petals, a bar and centre discs in a fixed order, so later draws
 * cover earlier ones.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import com.garromex.app.companion.ui.theme.AppColors
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate

// Paints one icon of the set onto a draw scope, scaling a 24-unit grid to the available size and centering it.
// The drawing helpers used here (p, stroke, path, m, l, q, circle, line, rrect) map the grid onto the
// glyph helpers of ModernIcons.kt.
fun DrawScope.drawGlyph(glyph: ModernGlyph, c: Color) {
    // Using minDimension fits the 24-unit grid to the shorter side: a 48x36 canvas gives scale
    // 1.5, offsetX (48-36)/2 = 6 and offsetY 0, so the leftover width is split evenly on both
    // sides.
    val scale = size.minDimension / 24f
    val offsetX = (size.width - 24f * scale) / 2f
    val offsetY = (size.height - 24f * scale) / 2f
    // Each local helper closes over offsetX, scale and offsetY, and the drawing ones also over
    // this scope and c, so every branch below can give plain grid coordinates and one colour for
    // all its parts.
    fun p(x: Float, y: Float) = glyphPoint(offsetX, scale, offsetY, x, y)
    fun stroke(strokeWidth: Float) = glyphStroke(scale, strokeWidth)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, strokeWidth: Float = 2f) =
        glyphLine(this, c, scale, offsetX, offsetY, x1, y1, x2, y2, strokeWidth)
    fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float, filled: Boolean = true, strokeWidth: Float = 2f) =
        glyphRoundRect(this, c, scale, offsetX, offsetY, x, y, w, h, r, filled, strokeWidth)
    fun circle(x: Float, y: Float, r: Float, filled: Boolean = true, strokeWidth: Float = 2f) =
        glyphCircle(this, c, scale, offsetX, offsetY, x, y, r, filled, strokeWidth)
    fun path(filled: Boolean = false, strokeWidth: Float = 2f, build: Path.() -> Unit) =
        glyphPath(this, c, scale, filled, strokeWidth, build)
    // m, l and q are Path extensions used only inside path { } blocks; they hand the same offsets
    // and scale to the moveTo, lineTo and quadTo overloads, so control points and end points are
    // both in grid units.
    fun Path.m(x: Float, y: Float) = moveTo(offsetX, scale, offsetY, x, y)
    fun Path.l(x: Float, y: Float) = lineTo(offsetX, scale, offsetY, x, y)
    fun Path.q(cx: Float, cy: Float, x: Float, y: Float) = quadTo(offsetX, scale, offsetY, cx, cy, x, y)
    // Branches are keyed by the declaration order of ModernGlyph.
    when (glyph.ordinal) {
        // Matching is by ordinal, so reordering or inserting ModernGlyph values shifts which shape
        // every later value gets, and any ordinal above 57 falls to the else branch, which throws.
        0 -> {
            rrect(5f, 2f, 14f, 20f, 3f, filled = false)
            rrect(8f, 5f, 8f, 6.5f, 1.2f)
            line(9.5f, 16f, 9.5f, 19f, 1.8f)
            line(8f, 17.5f, 11f, 17.5f, 1.8f)
            circle(14.5f, 18.4f, 1.1f)
            circle(16f, 16.2f, 1.1f)
        }

        1 -> {
            path {
                m(9f, 7f)
                l(9f, 5f)
                q(9f, 4f, 10f, 4f)
                l(14f, 4f)
                q(15f, 4f, 15f, 5f)
                l(15f, 7f)
            }
            rrect(3f, 7f, 18f, 13f, 2.5f, filled = false)
            line(3.5f, 12f, 20.5f, 12f)
            rrect(10.5f, 10.5f, 3f, 3.5f, 0.8f)
        }

        // Two ordinals share this branch and the enum value decides: ModernGlyph.MORE gets a 3x3
        // grid of dots at 6, 12 and 18 on both axes, and the other gets eight rotated teeth, a
        // thick ring and a centre dot.
        2, 29 -> {
            if (glyph == ModernGlyph.MORE) {
                repeat(3) { col ->
                    repeat(3) { row ->
                        circle(6f + col * 6f, 6f + row * 6f, 1.9f)
                    }
                }
            } else {
                // Each tooth is the same rectangle at the top edge, rotated by i*45 degrees about
                // p(12, 12), so i = 0..7 covers 0 to 315 degrees. The transform wraps only that
                // one rrect call.
                repeat(8) { i ->
                    withTransform({ rotate(i * 45f, p(12f, 12f)) }) {
                        rrect(10.4f, 2.2f, 3.2f, 5f, 1f)
                    }
                }
                // The ring and centre dot are drawn after the loop, outside any transform, so they
                // stay unrotated.
                circle(12f, 12f, 6.4f, filled = false, strokeWidth = 3.2f)
                circle(12f, 12f, 1.7f)
            }
        }

        3 -> {
            // The pivot is the grid centre mapped through p, so the shape turns about the icon
            // centre at any canvas size, while the calls inside still use unrotated grid
            // coordinates.
            withTransform({ rotate(-40f, p(12f, 12f)) }) {
                rrect(2.5f, 8f, 19f, 8f, 4f, filled = false)
                line(9f, 8.5f, 9f, 15.5f, 1.6f)
                line(15f, 8.5f, 15f, 15.5f, 1.6f)
                circle(11f, 11f, 0.8f)
                circle(13f, 13f, 0.8f)
                circle(13f, 11f, 0.8f)
                circle(11f, 13f, 0.8f)
            }
        }

        4 -> {
            // Two stroked rounded rectangles overlap between x 10.5 and 13.5 before the -45 degree
            // turn, forming one linked diagonal shape.
            withTransform({ rotate(-45f, p(12f, 12f)) }) {
                rrect(2.5f, 8.5f, 11f, 7f, 3.5f, filled = false)
                rrect(10.5f, 8.5f, 11f, 7f, 3.5f, filled = false)
            }
        }

        5 -> {
            path {
                m(4f, 4f)
                l(15f, 4f)
                l(19f, 8f)
                l(19f, 11f)
            }
            path {
                m(10f, 20f)
                l(5f, 20f)
                q(4f, 20f, 4f, 19f)
                l(4f, 5f)
                q(4f, 4f, 5f, 4f)
            }
            rrect(7f, 4f, 7f, 4.5f, 0.8f)
            path {
                m(13f, 21f)
                l(13.6f, 18.2f)
                l(19.5f, 12.3f)
                l(21.7f, 14.5f)
                l(15.8f, 20.4f)
                l(13f, 21f)
            }
        }

        6 -> {
            line(4f, 8f, 19f, 8f)
            path {
                m(15f, 4f)
                l(19f, 8f)
                l(15f, 12f)
            }
            line(20f, 16f, 5f, 16f)
            path {
                m(9f, 12f)
                l(5f, 16f)
                l(9f, 20f)
            }
        }

        7 -> {
            circle(12f, 9f, 6f)
            circle(8f, 11.5f, 3.6f)
            circle(16f, 11.5f, 3.6f)
            line(12f, 13f, 12f, 20f, 2.4f)
            line(4f, 20.5f, 20f, 20.5f)
        }

        8 -> {
            line(12f, 15f, 12f, 3.5f)
            path {
                m(7.5f, 8f)
                l(12f, 3.5f)
                l(16.5f, 8f)
            }
            path {
                m(4f, 13f)
                l(4f, 19f)
                q(4f, 20.5f, 5.5f, 20.5f)
                l(18.5f, 20.5f)
                q(20f, 20.5f, 20f, 19f)
                l(20f, 13f)
            }
        }

        9 -> {
            // The same ring, bar and dot repeat at the four quadrant centres 7 and 17; each bar
            // runs from x-4 to x+4, just inside its 4.2-radius ring.
            for ((x, y) in listOf(7f to 7f, 17f to 7f, 7f to 17f, 17f to 17f)) {
                circle(x, y, 4.2f, filled = false, strokeWidth = 1.8f)
                line(x - 4f, y, x + 4f, y, 1.6f)
                circle(x, y, 1.2f)
            }
        }

        10 -> {
            rrect(3f, 4f, 18f, 12.5f, 1.8f, filled = false)
            line(12f, 16.5f, 12f, 20f, 2f)
            line(7.5f, 20.5f, 16.5f, 20.5f)
        }

        11 -> {
            rrect(4f, 8f, 16f, 12.5f, 1.8f, filled = false)
            path {
                m(4f, 8f)
                l(7f, 3.5f)
                l(17f, 3.5f)
                l(20f, 8f)
            }
            line(12f, 3.5f, 12f, 8f, 1.6f)
            line(12f, 10.5f, 12f, 17.5f, 2f)
            path {
                m(8.8f, 14.5f)
                l(12f, 17.8f)
                l(15.2f, 14.5f)
            }
        }

        12 -> {
            rrect(3.5f, 3.5f, 17f, 17f, 3.5f, filled = false)
            // The five dots sit at the four corners and the centre, in the pattern of a five on a
            // die.
            val dots = listOf(8f to 8f, 16f to 8f, 12f to 12f, 8f to 16f, 16f to 16f)
            for ((x, y) in dots) {
                circle(x, y, 1.6f)
            }
        }

        13 -> {
            path {
                m(3f, 11f)
                l(12f, 3.5f)
                l(21f, 11f)
            }
            path {
                m(5.5f, 9.5f)
                l(5.5f, 19f)
                q(5.5f, 20.5f, 7f, 20.5f)
                l(17f, 20.5f)
                q(18.5f, 20.5f, 18.5f, 19f)
                l(18.5f, 9.5f)
            }
            rrect(10f, 14f, 4f, 6.5f, 1f)
        }

        14 -> {
            circle(12f, 12f, 8.5f, filled = false)
            line(3.8f, 12f, 8.6f, 12f)
            line(15.4f, 12f, 20.2f, 12f)
            circle(12f, 12f, 3f, filled = false, strokeWidth = 2f)
            // A box at (3.5, 3.5) with side 17*scale bounds the same circle as the ring above
            // (centre 12, radius 8.5). Compose measures arc angles clockwise from three o'clock,
            // so a start of 180 with a sweep of 180 fills the upper half as a wedge at alpha 0.35.
            val topLeft = p(3.5f, 3.5f)
            val s = scale * 17f
            drawArc(
                color = c,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = topLeft,
                size = Size(s, s),
                alpha = 0.35f
            )
        }

        15 -> {
            rrect(4f, 3f, 16f, 18f, 3f, filled = false)
            circle(8.5f, 7.5f, 2f)
            circle(12.5f, 7f, 0.9f)
            circle(15f, 7f, 0.9f)
            rrect(7f, 11f, 10f, 6.5f, 1.2f, filled = false, strokeWidth = 1.6f)
        }

        16 -> {
            path {
                m(3f, 6f)
                l(9f, 4f)
                l(15f, 6f)
                l(21f, 4f)
                l(21f, 18f)
                l(15f, 20f)
                l(9f, 18f)
                l(3f, 20f)
                close()
            }
            line(9f, 4.5f, 9f, 17.5f, 1.6f)
            line(15f, 6.5f, 15f, 19.5f, 1.6f)
        }

        17 -> {
            path {
                m(9f, 6f)
                l(9f, 4.5f)
                q(9f, 3f, 10.5f, 3f)
                l(13.5f, 3f)
                q(15f, 3f, 15f, 4.5f)
                l(15f, 6f)
            }
            rrect(4.5f, 6f, 15f, 15f, 4f, filled = false)
            rrect(8f, 13f, 8f, 5f, 1.4f, filled = false, strokeWidth = 1.6f)
            line(5f, 11f, 19f, 11f, 1.6f)
        }

        18 -> {
            rrect(3f, 4f, 18f, 5f, 1.4f, filled = false)
            path {
                m(5f, 9f)
                l(5f, 19f)
                q(5f, 20.5f, 6.5f, 20.5f)
                l(17.5f, 20.5f)
                q(19f, 20.5f, 19f, 19f)
                l(19f, 9f)
            }
            line(10f, 13f, 14f, 13f)
        }

        19 -> {
            circle(12f, 12f, 9f, filled = false)
            // The filled shape is symmetric about (12, 12): long tips at (15.8, 8.2) and (8.2,
            // 15.8) on one diagonal, and short points at (13.4, 13.4) and (10.6, 10.6) on the
            // other.
            path(filled = true) {
                m(15.8f, 8.2f)
                l(13.4f, 13.4f)
                l(8.2f, 15.8f)
                l(10.6f, 10.6f)
                close()
            }
        }

        20 -> {
            path {
                m(6f, 21f)
                l(6f, 9f)
                q(6f, 3f, 12f, 3f)
                q(18f, 3f, 18f, 9f)
                l(18f, 21f)
                close()
            }
            line(12f, 7.5f, 12f, 15f, 1.8f)
            line(9.2f, 10f, 14.8f, 10f, 1.8f)
            line(3f, 21f, 21f, 21f)
        }

        21 -> {
            // Each sparkle is four quad curves whose control points sit close to the centre, so
            // every edge bows inward. The large one is centred at (10, 9) and the small one at
            // (18, 17).
            path(filled = true) {
                m(10f, 2f)
                q(10.8f, 8.2f, 17f, 9f)
                q(10.8f, 9.8f, 10f, 16f)
                q(9.2f, 9.8f, 3f, 9f)
                q(9.2f, 8.2f, 10f, 2f)
                close()
            }
            path(filled = true) {
                m(18f, 13f)
                q(18.4f, 16.6f, 22f, 17f)
                q(18.4f, 17.4f, 18f, 21f)
                q(17.6f, 17.4f, 14f, 17f)
                q(17.6f, 16.6f, 18f, 13f)
                close()
            }
        }

        22 -> {
            rrect(4.5f, 4f, 15f, 18f, 2.5f, filled = false)
            rrect(9f, 2f, 6f, 4f, 1.2f)
            line(8f, 11f, 13f, 11f, 1.6f)
            line(8f, 16f, 11.5f, 16f, 1.6f)
            path {
                m(13.5f, 16f)
                l(15.2f, 17.8f)
                l(18f, 13.5f)
            }
        }

        23 -> {
            rrect(2.5f, 5f, 19f, 14f, 2.5f, filled = false)
            circle(8f, 10.5f, 2f)
            path(filled = true) {
                m(4.8f, 16.2f)
                q(8f, 11.5f, 11.2f, 16.2f)
                close()
            }
            line(13.5f, 10f, 18.5f, 10f, 1.6f)
            line(13.5f, 14f, 17f, 14f, 1.6f)
        }

        24 -> {
            circle(12f, 12.5f, 8.5f, filled = false)
            line(12f, 12.5f, 12f, 8f)
            line(12f, 12.5f, 15f, 14.5f)
            line(9f, 2.5f, 15f, 2.5f)
        }

        25 -> {
            path {
                m(7f, 4f)
                l(17f, 4f)
                l(17f, 9f)
                q(17f, 14f, 12f, 14f)
                q(7f, 14f, 7f, 9f)
                close()
            }
            path {
                m(7f, 6f)
                l(4f, 6f)
                q(4f, 10f, 7.5f, 11f)
            }
            path {
                m(17f, 6f)
                l(20f, 6f)
                q(20f, 10f, 16.5f, 11f)
            }
            line(12f, 14f, 12f, 18f)
            rrect(8f, 18f, 8f, 3f, 1f)
        }

        26 -> {
            path(filled = true) {
                m(13.5f, 2f)
                l(5f, 13.5f)
                l(11f, 13.5f)
                l(9.5f, 22f)
                l(19f, 9.5f)
                l(13f, 9.5f)
                close()
            }
        }

        27 -> {
            path {
                m(3f, 21f)
                l(3f, 11f)
                q(3f, 3f, 12f, 3f)
                q(21f, 3f, 21f, 11f)
                l(21f, 21f)
            }
            path(strokeWidth = 1.8f) {
                m(7f, 21f)
                l(7f, 18f)
                l(10f, 18f)
                l(10f, 15f)
                l(13f, 15f)
                l(13f, 12f)
                l(17f, 12f)
            }
        }

        28 -> {
            rrect(3f, 5.5f, 18f, 13f, 2f, filled = false)
            path {
                m(4f, 7f)
                l(12f, 13f)
                l(20f, 7f)
            }
        }

        30 -> {
            line(4f, 7f, 20f, 7f)
            line(4f, 12f, 15f, 12f)
            line(4f, 17f, 10f, 17f)
        }

        31 -> {
            circle(10.5f, 10.5f, 6.5f, filled = false, strokeWidth = 2.4f)
            line(15.5f, 15.5f, 20.5f, 20.5f, 2.6f)
        }

        32 -> {
            for ((x, y) in listOf(4f to 4f, 13.5f to 4f, 4f to 13.5f, 13.5f to 13.5f)) {
                rrect(x, y, 6.5f, 6.5f, 1.8f)
            }
        }

        33 -> {
            repeat(3) { index ->
                val y = index * 6f + 6f
                circle(5f, y, 1.5f)
                line(9f, y, 20f, y)
            }
        }

        34 -> {
            line(12f, 5f, 12f, 19f, 2.6f)
            line(5f, 12f, 19f, 12f, 2.6f)
        }

        35 -> {
            // drawArc has no grid helper, so its box is mapped with p and sized with scale by
            // hand: a box at (4.5, 4.5) of side 15 gives centre (12, 12) and radius 7.5. Starting
            // at -60 degrees and sweeping 290 clockwise leaves a 70-degree gap.
            val topLeft = p(4.5f, 4.5f)
            val s = 15f * scale
            drawArc(
                color = c,
                startAngle = -60f,
                sweepAngle = 290f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(s, s),
                style = stroke(2.4f)
            )
            // arrow head at the arc's start angle (-60°) on the circle centred at (12,12) with radius 7.5
            val angle = -60.0 * PI / 180.0
            // cos(-60°) = 0.5 and sin(-60°) ≈ -0.866, so the tip is at grid point (15.75, 5.50),
            // the arc's starting end. It goes through p once.
            val tip = p(cos(angle).toFloat() * 7.5f + 12f, sin(angle).toFloat() * 7.5f + 12f)
            // The head's other two points are pixel offsets from the tip multiplied by scale, so
            // they scale with the icon without going through p again. The path is never closed, so
            // it draws an open V.
            val arrow = Path().apply {
                moveTo(tip.x + 3.6f * scale, tip.y - 1.6f * scale)
                lineTo(tip.x, tip.y)
                lineTo(tip.x - 0.6f * scale, tip.y - 4f * scale)
            }
            drawPath(arrow, c, style = stroke(2.4f))
        }

        36 -> {
            circle(12f, 12f, 9f, filled = false)
            path {
                m(9.2f, 9.5f)
                q(9.2f, 6.6f, 12f, 6.6f)
                q(14.8f, 6.6f, 14.8f, 9.2f)
                q(14.8f, 11f, 12f, 12.4f)
                l(12f, 13.6f)
            }
            circle(12f, 17f, 1.3f)
        }

        37 -> {
            line(19f, 12f, 5.5f, 12f, 2.4f)
            path(strokeWidth = 2.4f) {
                m(11f, 6f)
                l(5f, 12f)
                l(11f, 18f)
            }
        }

        38, 39 -> {
            // The first argument (filled) is true only for ModernGlyph.STAR; the other ordinal
            // draws the same outline stroked with width 2.
            path(glyph == ModernGlyph.STAR, 2f) {
                for (i in 0 until 10) {
                    // Ten points alternate between an outer radius of 10 and an inner radius of
                    // 4.2, 36 degrees apart from -90, so the first outer point is straight up. i=0
                    // gives (12, 2.6), and i=1 at -54° gives about (14.47, 9.20).
                    val r = if (i % 2 == 0) 10f else 4.2f
                    val angle = (i * 36.0 - 90.0) * PI / 180.0
                    val x = cos(angle).toFloat() * r + 12f
                    // The centre y is 12.6 instead of 12. The top point lands at 2.6 and the two
                    // lowest outer points (i = 4 and 6, at 54° and 126°) at about 20.69, so the
                    // star's margins stay close to even.
                    val y = r * sin(angle).toFloat() + 12.6f
                    if (i == 0) {
                        m(x, y)
                    } else {
                        l(x, y)
                    }
                }
                close()
            }
        }

        40 -> {
            path {
                m(4f, 5.5f)
                q(4f, 4f, 5.5f, 4f)
                l(16f, 4f)
                l(20f, 8f)
                l(20f, 18.5f)
                q(20f, 20f, 18.5f, 20f)
                l(5.5f, 20f)
                q(4f, 20f, 4f, 18.5f)
                close()
            }
            rrect(7.5f, 4f, 7.5f, 5f, 0.8f)
            circle(12f, 14.5f, 2.6f)
        }

        41 -> {
            path(strokeWidth = 2.6f) {
                m(9f, 5f)
                l(16f, 12f)
                l(9f, 19f)
            }
        }

        42 -> {
            line(6f, 6f, 18f, 18f, 2.6f)
            line(18f, 6f, 6f, 18f, 2.6f)
        }

        43 -> {
            path(strokeWidth = 2.8f) {
                m(4.5f, 12.5f)
                l(9.5f, 17.5f)
                l(19.5f, 6.5f)
            }
        }

        44 -> {
            path(filled = true) {
                m(3f, 5f)
                l(21f, 5f)
                l(14f, 13f)
                l(14f, 19.5f)
                l(10f, 21f)
                l(10f, 13f)
                close()
            }
        }

        45 -> {
            line(12f, 20f, 12f, 5f, 2.4f)
            path(strokeWidth = 2.4f) {
                m(6f, 11f)
                l(12f, 5f)
                l(18f, 11f)
            }
        }

        46 -> {
            circle(12f, 12f, 9f, filled = false)
            line(12f, 11f, 12f, 17f, 2.4f)
            circle(12f, 7.4f, 1.4f)
        }

        47, 48 -> {
            circle(10.5f, 10.5f, 6.5f, filled = false, strokeWidth = 2.2f)
            line(15.5f, 15.5f, 20.5f, 20.5f, 2.6f)
            line(7.5f, 10.5f, 13.5f, 10.5f, 2f)
            // Both ordinals draw the lens, handle and horizontal bar; only ModernGlyph.ZOOM_IN
            // adds the vertical bar that turns the minus into a plus.
            if (glyph == ModernGlyph.ZOOM_IN) {
                line(10.5f, 7.5f, 10.5f, 13.5f, 2f)
            }
        }

        49 -> {
            path {
                m(4f, 10f)
                l(4f, 4f)
                l(10f, 4f)
            }
            path {
                m(14f, 20f)
                l(20f, 20f)
                l(20f, 14f)
            }
            line(4.5f, 4.5f, 10f, 10f)
            line(19.5f, 19.5f, 14f, 14f)
        }

        50 -> {
            path {
                m(10f, 4f)
                l(10f, 10f)
                l(4f, 10f)
            }
            path {
                m(14f, 20f)
                l(14f, 14f)
                l(20f, 14f)
            }
            line(4.5f, 4.5f, 10f, 10f)
            line(19.5f, 19.5f, 14f, 14f)
        }

        51 -> {
            path(filled = true) {
                m(12f, 20.5f)
                q(3f, 14.5f, 3f, 9f)
                q(3f, 4.5f, 7.5f, 4.5f)
                q(10.5f, 4.5f, 12f, 7.5f)
                q(13.5f, 4.5f, 16.5f, 4.5f)
                q(21f, 4.5f, 21f, 9f)
                q(21f, 14.5f, 12f, 20.5f)
                close()
            }
        }

        52 -> {
            rrect(5f, 10.5f, 14f, 10f, 2.5f)
            path {
                m(8f, 10.5f)
                l(8f, 7.5f)
                q(8f, 3.5f, 12f, 3.5f)
                q(16f, 3.5f, 16f, 7.5f)
                l(16f, 10.5f)
            }
        }

        53 -> {
            circle(12f, 12f, 9f, filled = false)
            line(12f, 12f, 12f, 7f)
            line(12f, 12f, 15.5f, 14f)
        }

        54 -> {
            path(filled = true) {
                m(17f, 4f)
                l(17f, 20f)
                l(6f, 12f)
                close()
            }
        }

        55 -> {
            path(filled = true) {
                m(7f, 4f)
                l(7f, 20f)
                l(18f, 12f)
                close()
            }
        }

        56 -> {
            // This is the same 7.5-radius arc box as the earlier arrow arc, but it starts at 200
            // degrees and sweeps 260, ending at 100 degrees, below and slightly left of the
            // centre.
            val topLeft = p(4.5f, 4.5f)
            val s = 15f * scale
            drawArc(
                color = c,
                startAngle = 200f,
                sweepAngle = 260f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(s, s),
                style = stroke(2.4f)
            )
            // The arc's start at 200 degrees is about grid (4.95, 9.43). The corner of this head
            // at (4.6, 9.6) sits next to it, and here the head is given in grid units through m
            // and l.
            path(strokeWidth = 2.4f) {
                m(3.5f, 5f)
                l(4.6f, 9.6f)
                l(9.2f, 8.4f)
            }
        }

        57 -> {
            line(12f, 3.5f, 12f, 20.5f, 2.2f)
            path(strokeWidth = 2.2f) {
                m(8f, 7.5f)
                l(12f, 3.5f)
                l(16f, 7.5f)
            }
            path(strokeWidth = 2.2f) {
                m(8f, 16.5f)
                l(12f, 20.5f)
                l(16f, 16.5f)
            }
            line(4f, 12f, 20f, 12f, 1.6f)
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Fills a circle of radius 10 units in ink and paints a contrasting silhouette over it, using the
 * same centred 24-unit grid idea as drawGlyph.
 */
fun DrawScope.drawGitHubMark(ink: Color) {
    // For a 96x120 canvas, s = 4 and o(12, 12) is (48, 60), so the circle has a radius of 40
    // pixels.
    val s = size.minDimension / 24f

    // Maps a point on a 24x24 grid to an offset centred in the canvas.
    fun o(x: Float, y: Float) = Offset((size.width - 24f * s) / 2f + x * s, (size.height - 24f * s) / 2f + y * s)
    // The circle is painted first so the silhouette path painted after it sits on top.
    drawCircle(ink, radius = 10f * s, center = o(12f, 12f))
    // The cat silhouette contrasts with the circle: white on dark ink, near-black on light ink.
    val body = if (ink.luminance() < 0.5f) Color.White else Color(0xFF202020)
    // Every point calls o twice, once for x and once for y. The outline rises from (7, 18) to ear
    // peaks at (7.5, 6) and (16.5, 6), comes down the right side, and has a strip between x 9.5
    // and 14.5 that reaches y 21.5, inside the circle's bottom at y 22.
    drawPath(Path().apply {
        moveTo(o(7f, 18f).x, o(7f, 18f).y); lineTo(o(7f, 10f).x, o(7f, 10f).y); lineTo(o(7.5f, 6f).x, o(7.5f, 6f).y)
        lineTo(o(10f, 7.8f).x, o(10f, 7.8f).y); lineTo(o(14f, 7.8f).x, o(14f, 7.8f).y); lineTo(o(16.5f, 6f).x, o(16.5f, 6f).y)
        lineTo(o(17f, 10f).x, o(17f, 10f).y); lineTo(o(17f, 14f).x, o(17f, 14f).y)
        quadraticBezierTo(o(17f, 16.5f).x, o(17f, 16.5f).y, o(14.5f, 17f).x, o(14.5f, 17f).y); lineTo(o(14.5f, 21.5f).x, o(14.5f, 21.5f).y)
        lineTo(o(9.5f, 21.5f).x, o(9.5f, 21.5f).y); lineTo(o(9.5f, 17f).x, o(9.5f, 17f).y)
        quadraticBezierTo(o(7f, 16.5f).x, o(7f, 16.5f).y, o(7f, 14f).x, o(7f, 14f).y); close()
    }, body)
}

/**
 * The body is filled with ink itself and the two eyes are always white, so there is no luminance
 * check here.
 */
fun DrawScope.drawDiscordMark(ink: Color) {
    val s = size.minDimension / 24f

    // Maps a point on a 24x24 grid to an offset centred in the canvas.
    fun o(x: Float, y: Float) = Offset((size.width - 24f * s) / 2f + x * s, (size.height - 24f * s) / 2f + y * s)
    // The outline runs from (5, 6.5). The top edge dips to y 6.6 between x 10.2 and 13.8, the
    // curved sides bow out toward x 21.5 and 2.5, and the bottom edge has notches reaching y 19 at
    // x 8 and 16. The last curve returns to the start before close.
    drawPath(Path().apply {
        moveTo(o(5f, 6.5f).x, o(5f, 6.5f).y); quadraticBezierTo(o(8f, 5f).x, o(8f, 5f).y, o(9.5f, 5.2f).x, o(9.5f, 5.2f).y)
        lineTo(o(10.2f, 6.6f).x, o(10.2f, 6.6f).y); lineTo(o(13.8f, 6.6f).x, o(13.8f, 6.6f).y); lineTo(o(14.5f, 5.2f).x, o(14.5f, 5.2f).y)
        quadraticBezierTo(o(16f, 5f).x, o(16f, 5f).y, o(19f, 6.5f).x, o(19f, 6.5f).y); quadraticBezierTo(o(21.5f, 11f).x, o(21.5f, 11f).y, o(21f, 16.5f).x, o(21f, 16.5f).y)
        quadraticBezierTo(o(18.5f, 18.5f).x, o(18.5f, 18.5f).y, o(16f, 19f).x, o(16f, 19f).y); lineTo(o(15f, 17.3f).x, o(15f, 17.3f).y)
        quadraticBezierTo(o(12f, 18f).x, o(12f, 18f).y, o(9f, 17.3f).x, o(9f, 17.3f).y); lineTo(o(8f, 19f).x, o(8f, 19f).y)
        quadraticBezierTo(o(5.5f, 18.5f).x, o(5.5f, 18.5f).y, o(3f, 16.5f).x, o(3f, 16.5f).y); quadraticBezierTo(o(2.5f, 11f).x, o(2.5f, 11f).y, o(5f, 6.5f).x, o(5f, 6.5f).y); close()
    }, ink)
    // Ovals are placed by their top-left corner, so each eye spans 3 by 3.4 units: the left from x
    // 7.6 to 10.6 and the right from 13.4 to 16.4, symmetric about x 12.
    drawOval(Color.White, topLeft = o(7.6f, 10.5f), size = Size(3f * s, 3.4f * s))
    drawOval(Color.White, topLeft = o(13.4f, 10.5f), size = Size(3f * s, 3.4f * s))
}

// Vector logo in the modern look, pixel-art logo otherwise; the snow theme picks its own variant.
@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    // The snow flag is read in both branches. When modernView is off, it picks which rows and
    // palette pair PixelArt receives.
    val snow = AppColors.theme.snow
    if (modernView) {
        Canvas(modifier) {
            if (snow) drawModernSnowLogo() else drawModernLogo()
        }
    } else if (snow) {
        PixelArt(SNOW_LOGO_ROWS, SNOW_LOGO_PALETTE, modifier)
    } else {
        PixelArt(LOGO_ROWS, LOGO_PALETTE, modifier)
    }
}

/**
 * All sizes are fractions of the shorter side. For dim = 100 this gives an inset of 3, petals 40
 * long and 22 wide, and a stroke of 4.
 */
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
        // rotate turns clockwise about the centre, so each unrotated oval, which starts just right
        // of the centre, points along its angle. All eight halos are drawn before any petal, so no
        // halo covers a neighbouring petal.
        rotate(angle, center) {
            // The halo grows by one strokeWidth on every side. For dim = 100 it spans x 49..97 and
            // y 35..65 before rotation, while the petal itself spans 53..93 and 39..61.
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
        // On a y-down canvas, clockwise angles 225, 270 and 315 point up-left, up and up-right, so
        // these get red. The petals at 45, 90 and 135 point below the centre and get white, which
        // matches the clip split of the horizontal petals below. The vertical petals come last in
        // the list, so they overlap the diagonals.
        if (angle > 180f) {
            colorA = red
            colorB = redShade
        } else {
            colorA = white
            colorB = whiteShade
        }
        // The helper draws each petal's fill and outline under that petal's own rotation.
        drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, colorA, colorB)
    }

    // Horizontal petals are split: red above the centre line, white below it
    for (angle in listOf(0f, 180f)) {
        // clipRect wraps the helper, which rotates inside it, so the clip is in unrotated canvas
        // space. Each horizontal petal is drawn twice: red where y < centre and white where y >=
        // centre. Both its fill and its outline are split along the centre line.
        clipRect(0f, 0f, size.width, center.y) {
            drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, red, redShade)
        }
        clipRect(0f, center.y, size.width, size.height) {
            drawModernLogoPetal(center, inset, petalWidth, petalLength, outline, strokeWidth, angle, white, whiteShade)
        }
    }

    // The bar is 0.94*dim wide and 0.044*dim tall. For dim = 100 it runs from x 3 to 97 and from y
    // 47.8 to 52.2, over every petal along the centre line.
    drawRect(
        outline,
        Offset(center.x - 0.47f * dim, center.y - 0.022f * dim),
        Size(0.94f * dim, 0.044f * dim)
    )
    // The discs stack from largest to smallest, each covering the middle of the one before:
    // outline 0.2, gradient 0.17, outline 0.095 and white 0.065. This leaves an outer rim and an
    // inner ring, each 0.03*dim wide.
    drawCircle(outline, dim * 0.2f, center)
    // The gradient radius of 0.18 exceeds the disc radius of 0.17, so at the disc's edge the blend
    // is only 17/18 of the way to the second colour.
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF0A0), Color(0xFFF2C21C)), center, dim * 0.18f),
        dim * 0.17f,
        center
    )
    drawCircle(outline, dim * 0.095f, center)
    drawCircle(white, dim * 0.065f, center)
}

/**
 * Draws one petal as an oval whose unrotated bounds run from inset to inset+ph right of the
 * centre, with height pw, turned by angleDeg. The fill is drawn first, then a stroked outline on
 * the same bounds, so the outline sits on top.
 */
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
        // Rect takes left, top, right, bottom. With centre (50, 50), inset 3, pw 22 and ph 40 this
        // gives (53, 39, 93, 61).
        val bounds = Rect(center.x + inset, center.y - half, center.x + inset + ph, center.y + half)
        drawModernLogoPetalFill(colorA, colorB, bounds)
        // The stroke is centred on the oval's edge, so half of strokeWidth falls outside bounds.
        // The halo drawn earlier reaches a full strokeWidth past bounds, so half a stroke width of
        // halo still shows beyond this outline.
        drawOval(stroke, bounds.topLeft, bounds.size, style = Stroke(strokeWidth))
    }
}

/**
 * The gradient runs from the bounds' top-left to its bottom-right corner. Because this is called
 * inside the petal's rotation, the shading runs diagonally across each petal relative to that
 * petal's own axis.
 */
private fun DrawScope.drawModernLogoPetalFill(colorA: Color, colorB: Color, bounds: Rect) {
    drawOval(
        Brush.linearGradient(listOf(colorA, colorB), bounds.topLeft, bounds.bottomRight),
        bounds.topLeft,
        bounds.size
    )
}
