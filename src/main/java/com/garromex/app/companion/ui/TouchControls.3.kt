package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.i18n.tr
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * No font size here; labelSize copies this with its chosen size.
 */
private val MODERN_TEXT = TextStyle(
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
)

// Direction bits in [dirs]: 16 = right, 32 = left, 64 = up, 128 = down.
private fun DrawScope.drawSmoothCross(it: TouchGeometry.Item, paint: PadPaint, p: Float, dirs: Int) {
    // For w = 100: len = 36, r = 7.92.
    val w = it.w; val len = w * 0.36f; val cx = it.cx; val cy = it.cy; val r = len * 0.22f
    drawCircle(paint.disc, w / 2f, Offset(cx, cy))
    val cross = Path().apply {
        op(roundRectPath(r, cx - len / 2f, it.top, len, w),
           roundRectPath(r, it.left, cy - len / 2f, w, len), PathOperation.Union)
    }
    drawPath(cross, paint.cross(false))
    // Each lit band runs from the pad's outer edge to its centre line.
    val reach = w / 2f - len / 2f + len / 2f
    highlightSmoothCross(dirs, this, paint, cross, 64, cx - len / 2f, it.top, len, reach)
    highlightSmoothCross(dirs, this, paint, cross, 128, cx - len / 2f, cy, len, reach)
    highlightSmoothCross(dirs, this, paint, cross, 32, it.left, cy - len / 2f, reach, len)
    highlightSmoothCross(dirs, this, paint, cross, 16, cx, cy - len / 2f, reach, len)
    drawPath(cross, paint.edge, style = Stroke(width = max(1f, 1.5f * p)))
    // The tip sits ad from the centre. For w = 100: ad = 34.88, ah = 7.2.
    val ah = len * 0.2f; val ad = w / 2f - len * 0.42f
    arrowHead(cx, cy, ad, 0, -1, ah, this, paint)
    arrowHead(cx, cy, ad, 0, 1, ah, this, paint)
    arrowHead(cx, cy, ad, -1, 0, ah, this, paint)
    arrowHead(cx, cy, ad, 1, 0, ah, this, paint)
}

private fun roundRectPath(r: Float, x: Float, y: Float, wd: Float, ht: Float): Path =
    Path().apply { addRoundRect(RoundRect(x, y, x + wd, y + ht, CornerRadius(r, r))) }

private fun highlightSmoothCross(dirs: Int, s: DrawScope, paint: PadPaint, cross: Path, mask: Int, l: Float, t: Float, w: Float, h: Float) {
    if ((dirs and mask) != 0) {
        val seg = Path()
        val band = Path().apply { addRect(Rect(l, t, l + w, t + h)) }
        // Intersecting keeps the lit part inside the cross's rounded outline.
        seg.op(cross, band, PathOperation.Intersect)
        s.drawPath(seg, paint.cross(true))
    }
}

private fun arrowHead(cx: Float, cy: Float, d: Float, ux: Int, uy: Int, size: Float,
                      s: DrawScope, paint: PadPaint) {
    val tx = cx + ux * d; val ty = cy + uy * d
    val path = Path().apply {
        // The tip points along (ux, uy). The base lies size behind it and spans 2 * size across.
        if (ux != 0) { moveTo(tx, ty); lineTo(tx - ux * size, ty - size); lineTo(tx - ux * size, ty + size) }
        else { moveTo(tx, ty); lineTo(tx - size, ty - uy * size); lineTo(tx + size, ty - uy * size) }
        close()
    }
    s.drawPath(path, paint.arrow)
}

// --- Text -------------------------------------------------------------------
private fun DrawScope.labelSize(it: TouchGeometry.Item, measurer: TextMeasurer,
                                font: FontFamily, modern: Boolean): Int {
    val txt = tr(it.button.face)
    // An empty face is never measured and yields Int.MAX_VALUE.
    if (txt.isEmpty()) return Int.MAX_VALUE
    val lines = txt.count { c -> c == '\n' } + 1
    val limit = it.w * if (it.shape == TouchGeometry.Shape.ROUND) 0.78f else 0.86f
    return if (modern) {
        // Lines share 55% of the height: h = 80 with two lines starts at 22 sp.
        var sp = (if (lines > 1) it.h * 0.55f / lines
                  else it.h * (if (it.shape == TouchGeometry.Shape.ROUND) 0.42f else 0.5f)).roundToInt()
        // Stops at 6 sp even if the text still overflows the limit.
        while (sp > 6 && measurer.measure(txt, style = MODERN_TEXT.copy(fontSize = sp.toSp(), lineHeight = (sp * 1.05f).toSp())).size.width > limit) sp--
        sp
    } else {
        // This is a scale unit: labelWidth draws the font at 16 * px and the line height at 11 *
        // px. For one line on a square key, h = 90 gives 90 * 0.44 / 9 = 4.4, so px = 4.
        var px = max(1, if (lines > 1) (it.h * 0.5f / lines / 9f).toInt()
                        else (it.h * (if (it.shape == TouchGeometry.Shape.ROUND) 0.34f else 0.44f) / 9f).roundToInt())
        while (px > 1 && labelWidth(measurer, txt, this, px, font) > limit) px--
        px
    }
}

private fun labelWidth(measurer: TextMeasurer, txt: String, s: DrawScope, px: Int, font: FontFamily): Int =
    measurer.measure(txt, style = TextStyle(
        fontSize = s.run { (px * 16f).toSp() }, fontFamily = font,
        textAlign = TextAlign.Center, lineHeight = s.run { (px * 11f).toSp() },
    )).size.width

// --- The pixel d-pad -----------------------------------------------------------
// The disc, the cross arms and the arrows are built from whole [p]-sized pixel cells.
private fun DrawScope.drawCross(it: TouchGeometry.Item, paint: PadPaint, p: Float, dirs: Int) {
    val w = it.w
    // For example, w = 100 and p = 4 gives 36 / 4 = 9 cells, so len = 36.
    val len = (w * 0.36f / p).roundToInt() * p // arm width, a whole number of cells
    val cx = it.cx; val cy = it.cy

    val discRadius = w / 2f
    val dr = 2 * p // arm corner radius; also the raised drop and the ring width

    // An arm rectangle shrunk (shift > 0) or grown (shift < 0) by [shift] on every side.
    fun rect(x: Float, y: Float, wd: Float, ht: Float, shift: Float) =
        pixelRoundRectPath(Size(wd - 2 * shift, ht - 2 * shift),
            max(0f, dr - shift), p, Offset(x + shift, y + shift))
    fun crossPath(shift: Float) = Path().apply {
        op(rect(cx - len / 2f, it.top, len, w, shift),
           rect(it.left, cy - len / 2f, w, len, shift), PathOperation.Union)
    }
    drawPixelRoundRect(paint.disc, Offset(it.left, it.top), Size(w, w), discRadius, p)
    val cross = crossPath(0f)
    val crossInset = crossPath(p)
    // A raised pad shows a darkened copy of the cross dropped below it.
    if (paint.raised) translate(0f, dr) {
        drawPath(cross, lerp(paint.cross(false), Color.Black, 0.55f))
    }
    // Only the inset is filled here. The one-cell gap to the full cross is covered later by the
    // ring or outline, after the highlights, so they never paint over it.
    drawPath(crossInset, paint.cross(false))
    // Each lit band runs from the pad's outer edge to its centre line.
    val reach = discRadius - len / 2f + len / 2f
    highlightCross(dirs, 64, cx - len / 2f, it.top, len, reach, this, paint, crossInset)
    highlightCross(dirs, 128, cx - len / 2f, cy, len, reach, this, paint, crossInset)
    highlightCross(dirs, 32, it.left, cy - len / 2f, reach, len, this, paint, crossInset)
    highlightCross(dirs, 16, cx, cy - len / 2f, reach, len, this, paint, crossInset)
    // The ring between the cross and its inset.
    val cross2 = Path().apply { op(cross, crossInset, PathOperation.Difference) }
    val rimPath = Path().apply { op(crossPath(-p), cross, PathOperation.Difference) } // one cell outside the cross
    if (paint.outline) {
        // Outline: a shaded rim outside the cross and an edge-coloured ring inside it.
        drawPath(rimPath, paint.shadow.copy(alpha = 0.7f))
        val ringPath = Path().apply {
            // This ring is dr (2p) wide and lies inside the cross.
            op(cross, crossPath(dr), PathOperation.Difference)
        }
        drawPath(ringPath, paint.edge)
    } else {
        drawPath(cross2, if (paint.raised) lerp(paint.cross(false), Color.Black, 0.4f) else paint.edge)
    }

    // Stepped arrows: three rows of cells, widening away from the tip.
    val arm = max(p, (len * 0.1f / p).roundToInt() * p)
    val ad = discRadius - len * 0.42f
    fun arrow(ux: Int, uy: Int) {
        val tx = cx + ux * ad; val ty = cy + uy * ad
        repeat(3) { i ->
            val t = i * arm; val run = (2 * i + 1) * arm
            if (ux != 0) {
                // x is the cell's left edge for ux = 1 and its right edge for ux = -1, so min
                // picks the left edge. Either way, row i covers the band from t to t + arm behind
                // the tip.
                val x = tx - (t + arm) * ux
                drawRect(paint.arrow, Offset(min(x, ux * arm + x), ty - run / 2), Size(arm, run))
            } else {
                val y = ty - (t + arm) * uy
                drawRect(paint.arrow, Offset(tx - run / 2, min(y, uy * arm + y)), Size(run, arm))
            }
        }
    }
    arrow(0, -1); arrow(0, 1); arrow(-1, 0); arrow(1, 0)
}

private fun highlightCross(dirs: Int, mask: Int, l: Float, t: Float, w: Float, h: Float,
                           s: DrawScope, paint: PadPaint, cross: Path) {
    if ((dirs and mask) != 0) {
        val seg = Path()
        val band = Path().apply { addRect(Rect(l, t, l + w, t + h)) }
        seg.op(cross, band, PathOperation.Intersect)
        s.drawPath(seg, paint.cross(true))
    }
}
