package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor

// DS "Pokémon Platinum" battle chrome colors for the message window and move cards.
private val MSG_TEXT = Color(0xFF515159)
private val MSG_SHADOW = Color(0xFFA2A2AA)

internal val PT_OUTLINE = Color(0xFF303030)
private val PT_EDGE = Color(0xFF000000)
internal val PT_WHITE = Color(0xFFFBFBFB)
internal val PT_FRAME = Color(0xFF283028)
private val PT_BROWN = Color(0xFF927159)
internal val PT_BROWN_LIGHT = Color(0xFFB2A292)
private val PT_BROWN_PALE = Color(0xFFDBD3CB)

private val PT_CARD = Color(0xFFF3EBAA)
internal val PT_CARD_EDGE = Color(0xFFE3D369)
internal val PT_CARD_TEXT = Color(0xFF383830)
internal val PT_CARD_SHADOW = Color(0xFFCBC38A)

/** Platinum bottom message strip: dark frame with brown bevels on the left and right. */
@Composable
private fun PtMessageWindow(message: String, s: Float) {
    // Snap the scale to a whole pixel size of at least 1 so every bevel strip lands on whole
    // pixels; s = 2.6 gives p = 2, s = 0.5 gives p = 1.
    val p = floor(s).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                val w = size.width
                val h = size.height
                drawRect(PT_WHITE)
                // Insetting by one pixel leaves a white outer border around the frame.
                drawRect(PT_FRAME, Offset(p, p), Size(w - 2 * p, h - 2 * p))
                val b = 3 * p
                // The right bevel is 13 pixels wide and ends 3 pixels in from the right edge; w =
                // 256 with p = 1 puts it at x = 240.
                val rightX = w - b - 13 * p
                val innerH = h - 6 * p
                drawRect(PT_WHITE, Offset(b, b), Size(w - 6 * p, innerH))
                // Left bevel: one pixel-wide vertical strip per color.
                val left = listOf(PT_BROWN, PT_BROWN, PT_BROWN, PT_BROWN, PT_BROWN_LIGHT, PT_BROWN_PALE, PT_BROWN_PALE)
                // Strips cover x = 3 to 9 pixels and paint over the inner white, so they must
                // follow it.
                for (i in left.indices) drawRect(left[i], Offset((3 + i) * p, b), Size(p, innerH))
                drawRect(PT_BROWN, Offset(rightX, b), Size(13 * p, innerH))
                drawRect(PT_BROWN_LIGHT, Offset(rightX - p, b), Size(p, innerH))
                // The pale strip spans 3 to 1 pixels left of rightX, so with the light column it
                // leaves no gap before the brown bevel.
                drawRect(PT_BROWN_PALE, Offset(rightX - b, b), Size(2 * p, innerH))
            }
            .padding(
                start = with(density) { (14 * s).toDp() },
                top = with(density) { (5 * s).toDp() },
                end = with(density) { (20 * s).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        GbaText(
            text = message,
            color = MSG_TEXT,
            shadow = MSG_SHADOW,
            metrics = dsTextMetrics(s, charStretch = 1f),
            maxLines = 2,
        )
    }
}

/** Platinum move card: type-colored plate around a pale card; dimmed and not clickable when empty or disabled. */
@Composable
private fun PtMoveCard(
    move: MoveView?,
    enabled: Boolean,
    s: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A type missing from the color map or an empty slot falls back to grey.
    val fill = move?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)

    val p = floor(s).coerceAtLeast(1f)
    val density = LocalDensity.current
    // Converts pixel counts with the snapped size so padding lines up with the drawn bands.
    fun d(px: Float): Dp = with(density) { (px * p).toDp() }

    // Plate: outer outline, black seam, darkened type-color bands, then the pale inner card.
    val finalModifier = modifier
        .alpha(if (move == null || !enabled) 0.45f else 1.0f)
        .drawBehind {
            val w = size.width
            val h = size.height
            drawPixelRoundRect(PT_OUTLINE, radius = 2 * p, pixelSize = p)
            // Insets are counted in pixels from the left, top, right and bottom edges.
            fun box(c: Color, l: Float, t: Float, r: Float, b: Float) =
                drawRect(c, Offset(l * p, t * p), Size(w - (l + r) * p, h - (t + b) * p))
            // Each box paints over the previous one with equal or larger insets, so this order
            // forms the bands.
            box(PT_EDGE, 1f, 1f, 1f, 1f)
            box(lerp(fill, Color.Black, 0.45f), 2f, 1f, 2f, 1f)
            box(lerp(fill, Color.Black, 0.20f), 4f, 1f, 4f, 1f)
            box(fill, 5f, 1f, 5f, 1f)
            box(PT_CARD_EDGE, 7f, 2f, 7f, 2f)
            box(PT_CARD, 8f, 2f, 8f, 2f)
        }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled && move != null,
            onClick = onClick,
        )
        .padding(start = d(9f), top = d(3f), end = d(9f), bottom = d(2f))

    Box(finalModifier, contentAlignment = Alignment.TopStart) {
        // An empty slot shows the plate with no text.
        if (move != null) {
            MoveCardText(
                move,
                s,
                p,
                PT_CARD_TEXT,
                PT_CARD_SHADOW,
                PT_CARD_TEXT,
                Color.Transparent,
            )
        }
    }
}
