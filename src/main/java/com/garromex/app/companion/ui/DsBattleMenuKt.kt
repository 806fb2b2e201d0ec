/*
 * Draws pixel-art battle-menu controls in Compose: move cards, a back button and a corner cursor
 * modifier. Both composables floor their px scale to a whole unit of at least 1 and cache their
 * draw lambda with remember. They paint it with drawBehind under a clickable that has no ripple
 * and is disabled exactly when the control is dimmed. Draw lambdas read width and height from the
 * draw scope, so size changes redraw without rebuilding the lambda.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

private val UNOVA_TEXT = Color(0xFFFBFBFB)
private val UNOVA_NAME_SHADOW = Color(0xFF717171)
private val B2_OUTLINE = Color(0xFF202020)
private val B2_ARROW = Color(0xFFEBF3FB)
private val B2_CURSOR = listOf(
    Color(0xFFF3F3F3),
    Color(0xFFEB7192),
    Color(0xFFC31028),
    Color(0xFFF3F3F3),
)

/** A move card framed in its type's color, dimmed when it is empty or disabled. */
@Composable
private fun B2MoveCard(
    move: MoveView?,
    enabled: Boolean,
    px: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Falls back to a fixed color when there is no move or when typeColors has no entry for its
    // type.
    val type = move?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)
    // A whole-pixel unit keeps every layer edge on a pixel; for example, px 2.7 gives 2 and px 0.4
    // gives 1.
    val unit = floor(px).coerceAtLeast(1f)
    val density = LocalDensity.current

    // Converts a length in pixel-art units to Dp.
    fun dp(value: Float): Dp = with(density) { (value * unit).toDp() }

    // Each frame layer is inset further than the last: with unit 2 on a 100x40 card, the dark
    // rounded rect spans 2..98 by 2..38, and the face starts at x 12 with width 76.
    val onion = remember<DrawScope.() -> Unit>(type, unit) {
        {
            val w = size.width
            val h = size.height
            val dark = lerp(type, Color.Black, 0.35f)
            drawPixelRoundRect(Color.Black, cornerPx = 3 * unit, unit = unit)
            drawPixelRoundRect(dark, Offset(unit, unit), Size(w - 2 * unit, h - 2 * unit), 2 * unit, unit)
            drawRect(type, Offset(2 * unit, unit), Size(w - 4 * unit, h - 2 * unit))
            drawRect(dark, Offset(4 * unit, 2 * unit), Size(w - 8 * unit, h - 4 * unit))
            drawRect(Color.Black, Offset(5 * unit, 2 * unit), Size(w - 10 * unit, h - 4 * unit))
            drawB2Face(Offset(6 * unit, 2 * unit), Size(w - 12 * unit, h - 4 * unit), unit)
        }
    }
    // The padding keeps text one unit inside the face: the 7-unit sides sit past its 6-unit inset,
    // and the 3-unit top sits past its 2-unit top.
    Box(
        modifier = modifier
            .alpha(if (move != null && enabled) 1f else 0.45f)
            .drawBehind(onion)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = move != null && enabled,
                onClick = onClick,
            )
            .padding(
                start = dp(7f),
                top = dp(3f),
                end = dp(7f),
                bottom = dp(2f),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty slot draws only the dimmed frame, with no text.
        if (move != null) {
            MoveCardText(move, px, unit, UNOVA_TEXT, UNOVA_NAME_SHADOW, UNOVA_TEXT, UNOVA_NAME_SHADOW)
        }
    }
}

/** The back button: the fourth action plate with an outlined arrow on it. */
@Composable
private fun B2BackButton(enabled: Boolean, px: Float, modifier: Modifier, onClick: () -> Unit) {
    val unit = floor(px).coerceAtLeast(1f)
    // Keyed on unit alone, because the plate size is read at draw time.
    val figure = remember<DrawScope.() -> Unit>(unit) {
        {
            drawB2Plate(B2_ACTIONS[3].first, B2_ACTIONS[3].second, unit)
            drawArrow(B2_ARROW, B2_OUTLINE, unit, outlined = true)
        }
    }
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .drawBehind(figure)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

/** Draws pixel corner marks just outside the four corners of the content, pushed outward by [pulse] units. */
private fun Modifier.b2Cursor(focused: Boolean, u: Dp, pulse: Float): Modifier {
    // When unfocused, the modifier comes back unchanged and adds no draw work.
    if (!focused) return this
    return this.drawWithContent {
        drawContent()
        val unit = u.toPx()
        // The grids start one unit plus pulse units beyond the edge, so a pulse of 0.5 with a 4px
        // unit places them 6px out.
        val origin = (1f + pulse) * unit
        val corners = listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
        corners.forEach { (cx, cy) ->
            val originX = if (cx < 0f) -origin else size.width + origin
            val originY = if (cy < 0f) -origin else size.height + origin
            // Each corner is a 10x10 grid of unit cells, mirrored so that index 0 is always the
            // outermost row and column.
            for (px in 0 until 10) for (py in 0 until 10) {
                val dist = if (px < 5 && py < 5) {
                    // rounded inner corner: shade by distance from the 5x5 corner's center
                    val ax = 5 - px - 0.5f
                    val ay = 5 - py - 0.5f
                    5f - sqrt(ax * ax + ay * ay)
                } else {
                    // Outside the rounded block, the shade is the distance to the outer edge, so
                    // cells with min(px, py) of 4 or more stay empty.
                    min(px, py).toFloat()
                }
                // Out-of-range distances carve the rounding: cell (0,0) gives about -1.36 and cell
                // (4,4) about 4.29, so both are skipped.
                if (dist < 0f || dist >= B2_CURSOR.size) continue
                val left = if (cx < 0f) originX + px * unit else originX - (px + 1) * unit
                val top = if (cy < 0f) originY + py * unit else originY - (py + 1) * unit
                // toInt truncates, so cell (2,2), at about 1.46, takes the second color.
                drawRect(B2_CURSOR[dist.toInt()], Offset(left, top), Size(unit, unit))
            }
        }
    }
}

/**
 * Reading value is tracked by whatever snapshot scope calls this helper, so that scope reruns when
 * the state changes.
 */
private fun readRectHandler(state: State<(Rect) -> Unit>) = state.value

/**
 * Same read as above, for a Float state.
 */
private fun readFloat(state: State<Float>) = state.value

/**
 * Same read as above, for the cursor's Long time state.
 */
private fun readCursorTime(state: State<Long>) = state.value
