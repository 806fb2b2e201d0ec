package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.math.min

private val UNOVA_TEXT = Color(0xFFFBFBFB)
private val UNOVA_NAME_SHADOW = Color(0xFF717171)
private val UNOVA_CARD_OUTLINE = Color(0xFF000000)
private val UNOVA_ARROW = Color(0xFF28BAF3)
private val UNOVA_ARROW_EDGE = Color(0xFF202020)

/** One move card in the field panel: type-colored plate + pixel text. Greyed out
 *  and not clickable when there is no move or the card is disabled. */
@Composable
private fun UnovaMoveCard(
    view: MoveView?,
    enabled: Boolean,
    p: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Cards with no move, or with a type missing from typeColors, fall back to this grey.
    val bg = view?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)
    // px is a whole number of at least 1, so every inset below falls on whole pixels, even when p
    // is below 1.
    val px = floor(p).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        modifier
            .alpha(if (view != null && enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                drawPixelRoundRect(UNOVA_CARD_OUTLINE, radius = 3 * px, px = px)
                val shade = lerp(bg, Color.Black, 0.5f)
                drawPixelRoundRect(shade, Offset(px, px), Size(w - 2 * px, h - 2 * px), 2 * px, px)
                // This is inset 2 px on the sides but only 1 px at the top and bottom, so the
                // darker shade shows as a 1 px rim at the left and right.
                drawRect(bg, Offset(2 * px, px), Size(w - 4 * px, h - 2 * px))
                drawUnovaFace(Offset(4 * px, 2 * px), Size(w - 8 * px, h - 4 * px), px)
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = view != null && enabled,
                onClick = onClick,
            )
            .padding(
                start = with(density) { (6f * px).toDp() },
                top = with(density) { (3f * px).toDp() },
                end = with(density) { (6f * px).toDp() },
                bottom = with(density) { (2f * px).toDp() },
            ),
    ) {
        view?.let {
            MoveCardText(
                it, p, px,
                UNOVA_TEXT, UNOVA_NAME_SHADOW,
                UNOVA_TEXT, UNOVA_NAME_SHADOW,
            )
        }
    }
}

/** Pixel-art back-arrow button on the Unova plate. */
@Composable
private fun UnovaBackButton(
    enabled: Boolean,
    p: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val px = floor(p).coerceAtLeast(1f)
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .drawBehind {
                drawUnovaPlate(px)
                drawArrow(UNOVA_ARROW, UNOVA_ARROW_EDGE, px, outlined = true)
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

private val BACK_ARROW = listOf(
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

/** Draws BACK_ARROW centered and snapped to the d grid: first the shadow (a one-step outline
 *  when [outlined], otherwise a diagonal drop shadow), then the arrow itself. */
private fun DrawScope.drawArrow(color: Color, shadow: Color, d: Float, outlined: Boolean = false) {
    val w = size.width
    val h = size.height
    val target = min(w, h) * 0.5f
    // Cell size is a whole multiple of d, so the arrow covers about half the shorter side. For a
    // 200×200 box with d = 3: 100 / 19 / 3 = 1.75, floored to 1, so each cell is 3 wide and the
    // arrow is 57 wide.
    val unit = floor(target / BACK_ARROW[0].length / d).coerceAtLeast(1f) * d
    // Rounding down to the d grid keeps the cell edges on whole device pixels. If the arrow is
    // wider than the box, this goes negative and the arrow overflows on both sides.
    val left = floor((w - BACK_ARROW[0].length * unit) / 2f / d) * d
    val top = floor((h - BACK_ARROW.size * unit) / 2f / d) * d
    // The outlined shadow is four copies shifted one d left, right, up and down. It must be drawn
    // before the arrow, so only its rim stays visible.
    val shadowOffsets = if (outlined) listOf(Offset(-d, 0f), Offset(d, 0f), Offset(0f, -d), Offset(0f, d))
    else listOf(Offset(d, d))
    for (o in shadowOffsets) {
        BACK_ARROW.forEachIndexed { row, line ->
            line.forEachIndexed { col, c ->
                if (c == '#') drawRect(shadow, Offset(left + col * unit + o.x, top + row * unit + o.y), Size(unit, unit))
            }
        }
    }
    BACK_ARROW.forEachIndexed { row, line ->
        line.forEachIndexed { col, c ->
            if (c == '#') drawRect(color, Offset(left + col * unit, top + row * unit), Size(unit, unit))
        }
    }
}

// ── B2W2 RENDERERS ───────────────────────────────────────────────────────────────

private val B2_OUTLINE = Color(0xFF202020)
private val B2_FACE = Color(0xFF282828)
private val B2_STRIPE = Color(0xFF383838)

/**
 * Each layer is inset further and overdraws the middle of the one before. The plate needs more
 * than 10 px in each direction, or the inner sizes go negative.
 */
private fun DrawScope.drawB2Plate(color: Color, shade: Color, px: Float) {
    val w = size.width
    val h = size.height
    drawPixelRoundRect(B2_OUTLINE, radius = 4 * px, px = px)
    drawPixelRoundRect(color, Offset(px, px), Size(w - 2 * px, h - 2 * px), 3 * px, px)
    drawRect(shade, Offset(3 * px, 3 * px), Size(w - 6 * px, h - 6 * px))
    drawRect(B2_OUTLINE, Offset(4 * px, 4 * px), Size(w - 8 * px, h - 8 * px))
    drawB2Face(Offset(5 * px, 5 * px), Size(w - 10 * px, h - 10 * px), px)
}

private fun DrawScope.drawB2Face(o: Offset, s: Size, px: Float) {
    drawRect(B2_FACE, o, s)
    // rows truncates. Stripes start at the top row and repeat every third row. For example, a
    // height of 10 with px 2 gives 5 rows, with stripes at rows 0 and 3.
    val rows = (s.height / px).toInt()
    var y = 0
    while (y < rows) {
        drawRect(B2_STRIPE, Offset(o.x, o.y + y * px), Size(s.width, px))
        y += 3
    }
}
