package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

private val BACK_OUTLINE = Color(0xFF414141)
private val BACK_RIM = Color(0xFFFBF3E3)
private val BACK_EDGE = Color(0xFF1869B2)
private val BACK_LIGHT = Color(0xFF49AAFB)
private val BACK_MID = Color(0xFF3892E3)
private val BACK_LOW = Color(0xFF2882CB)

val BACK_ARROW = listOf(
    "...............####",
    "...............####",
    "...............####",
    "...............####",
    "...............####",
    "...............####",
    "....##.........####",
    "....###........####",
    "...####........####",
    "..#####........####",
    ".##################",
    "###################",
    "##################.",
    ".################..",
    "..#####............",
    "...####............",
    "....###............",
    ".....##............",
)

private val PT_OUTLINE = Color(0xFF303030)
private val PT_EDGE = Color(0xFF000000)
private val PT_WHITE = Color(0xFFFBFBFB)

/** Scales [value] by [basePx] and converts the result to dp. */
private fun Density.dsMoveCardDp(value: Float, basePx: Float): Dp =
    (basePx * value).toDp()


// --- Move card internals -------------------------------------------------------------------

/** One filled pixel-rect (rounded when [notch] > 0), inset into the card by the given margins. */
private fun DrawScope.moveCardBox(
    u: Float, wPx: Float, hPx: Float, color: Color,
    x: Float, y: Float, mR: Float, mB: Float, notch: Float = 0f,
) {
    val left = x * u
    val top = y * u
    val width = wPx - (x + mR) * u
    val height = hPx - (y + mB) * u
    if (notch > 0f) {
        drawPixelRoundRect(color, Offset(left, top), Size(width, height), notch * u, u)
    } else {
        drawRect(color, Offset(left, top), Size(width, height))
    }
}

// --- Back button -----------------------------------------------------------------------------

@Composable
private fun DsBackButton(
    enabled: Boolean,
    px: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Rounded down to whole device pixels and kept at least 1, so every stroke and grid step lands
    // on exact pixels and never collapses to zero width. For example, px 2.7 gives u 2.
    val u = floor(px).coerceAtLeast(1f)
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Outline, rim and edge frames.
                drawPixelRoundRect(color = BACK_OUTLINE, radius = 4 * u, px = u)
                // Each frame paints over the previous one, inset further in. This leaves a 2u
                // outline ring, a 1u rim ring and a 1u edge ring around the 4u-inset face, so the
                // order matters.
                drawPixelRoundRect(BACK_RIM, Offset(2 * u, 2 * u), Size(w - 4 * u, h - 4 * u), 3 * u, u)
                drawPixelRoundRect(BACK_EDGE, Offset(3 * u, 3 * u), Size(w - 6 * u, h - 6 * u), 2 * u, u)
                // Upper light half, then a mid and a low band below it.
                val top = floor((h - 8 * u) / u / 2f) * u
                val innerW = w - 8 * u
                drawRect(BACK_LIGHT, Offset(4 * u, 4 * u), Size(innerW, top))
                val bandY = 4 * u + top
                drawRect(BACK_MID, Offset(4 * u, bandY), Size(innerW, 2 * u))
                drawRect(BACK_LOW, Offset(4 * u, bandY + 2 * u), Size(innerW, 2 * u))
                // Arrow glyph, centred and snapped to the pixel grid.
                val target = min(w, h) * 0.5f
                // The column count comes from the first row, so every BACK_ARROW row must have the
                // same length (19).
                val cols = BACK_ARROW[0].length
                // The cell size is a whole multiple of u and at least one unit. For example, an
                // 80×80 box with u 2 gives a target of 40, 40/19/2 ≈ 1.05, which floors to 1, so
                // the cell is 2px and the arrow is 38×36.
                val cell = floor(target / cols / u).coerceAtLeast(1f) * u
                val arrowW = cols * cell
                val arrowH = BACK_ARROW.size * cell
                // The offset is rounded down to the u grid so the glyph stays aligned with the
                // frame pixels.
                val ax = floor((w - arrowW) / 2f / u) * u
                val ay = floor((h - arrowH) / 2f / u) * u
                BACK_ARROW.forEachIndexed { row, line ->
                    line.forEachIndexed { col, ch ->
                        if (ch == '#') {
                            drawRect(BACK_RIM, Offset(col * cell + ax, row * cell + ay), Size(cell, cell))
                        }
                    }
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

/** Draws corner brackets around the content when [on]. */
private fun Modifier.ptCursor(
    on: Boolean, px: Dp, restingGap: Float,
): Modifier = if (!on) this else drawWithContent {
    drawContent()
    val u = px.toPx()
    // Brackets sit restingGap + 1 units outside the content bounds on every side.
    val reach = (restingGap + 1f) * u
    val blip = 2 * u
    val span = 8 * u
    val ins: List<Pair<Float, Float>> = listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
    for ((sx, sy) in ins) {
        // Right and bottom corners are shifted back by span or blip so each L ends exactly at the
        // corner point.
        val ox = if (sx < 0f) -reach else size.width + reach
        val oy = if (sy < 0f) -reach else size.height + reach
        drawRect(
            PT_CURSOR,
            Offset(if (sx < 0f) ox else ox - span, if (sy < 0f) oy else oy - blip),
            Size(span, blip),
        )
        val bx = if (sx < 0f) ox else ox - blip
        val by = if (sy < 0f) oy else oy - span
        drawRect(PT_CURSOR, Offset(bx, by), Size(blip, span))
    }
}

/** Draws rounded corner arcs around the content when [on]. */
private fun Modifier.unovaCursor(
    on: Boolean, px: Dp, gap: Float,
): Modifier = if (!on) this else drawWithContent {
    drawContent()
    // A smaller radius than the default of 13 used by other callers.
    drawUnovaCursor(px.toPx(), gap, r = 9)
}

fun DrawScope.drawUnovaCursor(
    px: Float, pulse: Float, box: Size = size, r: Int = 13,
) {
    val reach = (pulse + 1f) * px
    for ((sx, sy) in listOf(
        -1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f,
    )) {
        val ox = if (sx < 0f) -reach else box.width + reach
        val oy = if (sy < 0f) -reach else box.height + reach
        // Scans one quarter-circle of radius r units per corner. Cells whose centres lie within
        // one unit outside r form the rim, the next three units form the coloured band, and cells
        // further in are skipped so the content shows through.
        for (i in 0..r) for (j in 0..r) {
            val dx = (r - i) + 0.5f
            val dy = (r - j) + 0.5f
            val d = sqrt(dx * dx + dy * dy)
            if (d > r + 1) continue
            val c = when {
                d > r -> UNOVA_CURSOR_RIM // outer rim
                d > r - 3 -> UNOVA_CURSOR // inner band
                else -> continue
            }
            // Right and bottom corners mirror the grid with (i + 1), so i = 0 stays the outermost
            // column.
            drawRect(
                c,
                Offset(
                    if (sx < 0f) ox + i * px else ox - (i + 1) * px,
                    if (sy < 0f) oy + j * px else oy - (j + 1) * px,
                ),
                Size(px, px),
            )
        }
    }
}

// --- DS pixel frame ------------------------------------------------------------------------

private val PT_CURSOR = Color(0xFFFB0000)

private val UNOVA_CURSOR = Color(0xFFFB0092)
private val UNOVA_CURSOR_RIM = Color(0xFFFBFBFB)

private fun DrawScope.drawPtButton(c: PtButtonColors, px: Float) {
    val w = size.width
    val h = size.height
    // The outline fills the whole size first, and every later layer overdraws it inward.
    drawPixelRoundRect(color = PT_OUTLINE, radius = px * 2f, px = px)

    // Black edge inside the outline, then the face.
    drawRect(PT_EDGE, Offset(px * 2f, px * 2f), Size(w - px * 4f, h - px * 4f))
    val ix = px * 3f
    val iy = px * 3f
    val iw = w - px * 6f
    val ih = h - px * 6f
    drawRect(c.face, Offset(ix, iy), Size(iw, ih))
    // Five shading columns on the left and right sides.
    val oy = iy
    // From the outside in there are three dark columns, then mid, then light. The right side
    // mirrors this with (i + 1), so index 0 is its outermost column.
    listOf(c.dark, c.dark, c.dark, c.mid, c.light).forEachIndexed { i, color ->
        drawRect(color, Offset(ix + i * px, oy), Size(px, ih))
        drawRect(color, Offset(ix + iw - (i + 1) * px, oy), Size(px, ih))
    }
    // Top highlight rows, then the mid lines at top and bottom.
    drawRect(PT_WHITE, Offset(ix, oy), Size(iw, px))
    drawRect(c.lit, Offset(ix, oy + px), Size(iw, px * 2f))
    drawRect(c.mid, Offset(ix, oy + px * 3f), Size(iw, px))
    drawRect(c.mid, Offset(ix, oy + ih - px), Size(iw, px))
}
