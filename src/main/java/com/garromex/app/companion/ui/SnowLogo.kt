/*
 * Draws the snowflake logo, both as a 32x32 character grid with its palette and as vector art
 * painted into a DrawScope. The vector version strokes all eight arms in widened ink, covers them
 * with thinner gradient fills so only an ink margin shows, then lays the centre bar and hub on
 * top. drawFill builds a diagonal gradient and passes it to drawArm, which draws one rotated arm.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate

// 32x32 pixel-art snowflake; each character is a key into SNOW_LOGO_PALETTE.
internal val SNOW_LOGO_ROWS: List<String> = listOf(
    "...............KK...............",
    ".............KKHRKK.............",
    "............KHRRRRDK............",
    ".......K....KKRRRDKK....K.......",
    ".....KKHKK.KHRKRRKHDK.KKHKK.....",
    "....KHRRKHK.KRRRRRDK.KHKRRRK....",
    "....KRRRKRK..KKRRKK..KRKRRRK....",
    "...KHRRRRRK...KRRK...KRRRRRDK...",
    "....KKKRRRK...KRRK...KRRRKKK....",
    "....KHRRRRRK..KRDK..KHRRRRDK....",
    ".....KKKKRRRKKKKKKKKHRDKKKK.....",
    "....K....KRDKKYYYYKKRDK....K....",
    "..KKHK....KKYYyyyyYYKK....KHKK..",
    ".KHKRRK...KKYyyKKyyYKK...KHDKHK.",
    ".KRRKRKKKKKYyyKwwKyyYKKKKKRKHRK.",
    "KKKKKKKKKKKYYKwwwwKYYKKKKKKKKKKK",
    "KKKKKKKKKKKYYKwwwwKYYKKKKKKKKKKK",
    ".KWSKWKKKKKYYYKwwKYYYKKKKKWKWWK.",
    ".KSKWSK...KKYYYKKYYYKK...KWWKSK.",
    "..KKSK....KKYYYYYYYYKK....KSKK..",
    "....K....KWWKKYYYYKKWWK....K....",
    ".....KKKKWWSKKKKKKKKWWWKKKK.....",
    "....KWWWWWSK..KWWK..KWWWWWSK....",
    "....KKKWWWK...KWWK...KWWWKKK....",
    "...KWWWWWWK...KWWK...KWWWWWSK...",
    "....KWWWKWK..KKWWKK..KWKWWWK....",
    "....KWWWKSK.KWWWWWWK.KSKWWSK....",
    ".....KKSKK.KWSKWWKWSK.KKSKK.....",
    ".......K....KKWWWWKK....K.......",
    "............KWWWWWSK............",
    ".............KKWSKK.............",
    "...............KK...............",
)

// LOGO_PALETTE plus the snowflake's own blue shades.
internal val SNOW_LOGO_PALETTE = LOGO_PALETTE + mapOf(
    'R' to Color(0xFF8ECDF4),
    'D' to Color(0xFF4C8ED2),
    'H' to Color(0xFFD8F1FF),
)

fun DrawScope.drawModernSnowLogo() {
    // All lengths are fractions of the shorter side, so the logo stays square and centred on any
    // canvas.
    val s = size.minDimension
    val cx = size.width / 2f
    val cy = size.height / 2f
    val o = Offset(cx, cy)

    val ink = Color(0xFF26222A)
    val snow = Color(0xFFFFFFFF)
    val snowDk = Color(0xFFC9CDD8)
    val accent = Color(0xFFA6DAF8)
    val accentDk = Color(0xFF4C8ED2)

    val band = s * 0.085f
    val twig = s * 0.06f
    // Extra width added to every outline stroke; s=200 gives band 17, twig 12 and inkW 14, so
    // outline strokes are 31 and 26 wide and show 7 px of ink beside each fill.
    val inkW = 2 * (s * 0.035f)

    // Ink outline: every arm drawn once, widened, in the outline colour.
    for (a in listOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f)) drawArm(this, o, s, band, twig, a, null, ink, inkW)

    // Lower arms are white, upper arms blue; the horizontal arms are split at the centre line.
    for (a in listOf(45f, 90f, 135f)) {
        drawFill(o, s, this, band, twig, a, snow, snowDk)
    }
    for (a in listOf(225f, 270f, 315f)) {
        drawFill(o, s, this, band, twig, a, accent, accentDk)
    }
    for (a in listOf(0f, 180f)) {
        // Arms at 0 and 180 lie on y = cy, so each is drawn twice, clipped to the halves above and
        // below it.
        val h = cy
        clipRect(0f, 0f, size.width, h) {
            drawFill(o, s, this, band, twig, a, accent, accentDk)
        }
        clipRect(0f, h, size.width, size.height) {
            drawFill(o, s, this, band, twig, a, snow, snowDk)
        }
    }

    // Horizontal bar across the centre.
    drawRect(
        color = ink,
        topLeft = Offset(cx - 0.47f * s, cy - 0.022f * s),
        size = Size(0.94f * s, 0.044f * s),
    )

    // Centre hub: outline, gradient core, inner ring and white dot.
    drawCircle(color = ink, radius = s * 0.2f, center = o)
    // The gradient radius exceeds the disk's, so the rim gets about 94 percent (0.17/0.18) of the
    // way to the darker yellow.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFFFFF0A0), Color(0xFFF2C21C)),
            center = o,
            radius = s * 0.18f,
        ),
        radius = s * 0.17f,
        center = o,
    )
    // Leaves a gold band from 0.095s to 0.17s inside a 0.03s ink ring.
    drawCircle(color = ink, radius = s * 0.095f, center = o)
    drawCircle(color = snow, radius = s * 0.065f, center = o)
}

/**
 * The gradient spans the centred s by s square, so an arm's shade depends on its canvas position,
 * lo at top-left; width 0 keeps the base stroke widths.
 */
private fun drawFill(
    o: Offset,
    s: Float,
    scope: DrawScope,
    band: Float,
    twig: Float,
    angle: Float,
    lo: Color,
    hi: Color,
) {
    // Gradient runs from top-left to bottom-right.
    val g = Brush.linearGradient(
        listOf(lo, hi),
        start = Offset(o.x - s / 2, o.y - s / 2),
        end = Offset(o.x + s / 2, o.y + s / 2),
    )
    drawArm(scope, o, s, band, twig, angle, g, lo, 0f)
}

/**
 * Draws one arm along +x from o, rotated by angle about o; a non-null brush replaces color, and
 * width is added to every stroke.
 */
private fun drawArm(
    scope: DrawScope,
    o: Offset,
    s: Float,
    band: Float,
    twig: Float,
    angle: Float,
    brush: Brush?,
    color: Color,
    width: Float,
) {
    fun line(p: Offset, q: Offset, w: Float) {
        if (brush != null) scope.drawLine(brush, p, q, w + width, StrokeCap.Round)
        else scope.drawLine(color, p, q, w + width, StrokeCap.Round)
    }
    scope.rotate(angle, pivot = o) {
        // The inner end of the main stroke lies under the hub drawn later.
        line(
            Offset(o.x + 0.17f * s, o.y),
            Offset(o.x + 0.44f * s, o.y),
            band,
        )
        // Two pairs of side branches: (distance along the arm, branch length).
        for ((dist, len) in listOf(
            0.29f to 0.13f,
            0.375f to 0.085f,
        )) {
            // Direction (0.64, ±0.77) is near unit length, about 50° off the arm, so a branch is
            // roughly len*s long; s=200 gives tips at (+16.6, ±20.0) from x+58.
            val mid = Offset(o.x + dist * s, o.y)
            for (side in listOf(-1f, 1f)) {
                line(
                    mid,
                    Offset(
                        mid.x + s * len * 0.64f,
                        mid.y + side * s * len * 0.77f,
                    ),
                    twig,
                )
            }
        }
    }
}
