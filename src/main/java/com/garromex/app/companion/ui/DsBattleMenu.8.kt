package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

private val OUTLINE = Color(0xFF414141)
private val RIM = Color(0xFFFBFBFB)
private val LABEL = Color(0xFFFBF3E3)
private val CARD_FILL = Color(0xFFFBFBFB)
private val CARD_TEXT = Color(0xFF383838)
private val CARD_TEXT_SHADOW = Color(0xFF8A8A8A)

@Composable
private fun DsButton(
    text: String,
    colors: DsButtonColors,
    enabled: Boolean,
    metrics: GbaTextMetrics,
    px: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Disabled buttons are dimmed to 45% and ignore clicks. indication = null means no ripple is
    // drawn.
    Box(
        modifier = modifier.alpha(if (enabled) 1f else 0.45f)
            .drawBehind { drawDsButton(colors.top, colors.bottom, px.toPx()) }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 4 * px),
        contentAlignment = Alignment.Center,
    ) {
        FittedGbaText(tr(text), LABEL, OUTLINE, metrics)
    }
}

// Outline, rim, then the inner face: upper half in the top colour, lower half in the bottom colour.
private fun DrawScope.drawDsButton(top: Color, bottom: Color, px: Float) {
    drawPixelRoundRect(OUTLINE, radius = 5 * px, pixel = px)
    drawPixelRoundRect(
        RIM, Offset(2 * px, 2 * px), Size(size.width - 4 * px, size.height - 4 * px), 4 * px, px,
    )
    drawPixelRoundRect(
        bottom, Offset(3 * px, 3 * px), Size(size.width - 6 * px, size.height - 6 * px), 3 * px, px,
    )
    // Split the inner face on a whole-pixel row so both halves stay on the px grid. For example,
    // height 40 with px 2 gives floor(28 / 2 / 2) * 2 = 14.
    val half = floor((size.height - 6 * px) / 2f / px) * px
    drawPixelRoundRect(
        top, Offset(3 * px, 3 * px), Size(size.width - 6 * px, half + 3 * px), 3 * px, px,
    )
    // The top face reaches 3px (its corner radius) past the split, so its rounded lower corners
    // fall below it. This rect repaints that band in the bottom colour, giving a straight seam.
    drawRect(
        bottom, Offset(3 * px, half + 3 * px), Size(size.width - 6 * px, size.height - 6 * px - half),
    )
}

private val CARD_NAME = Color(0xFF797979)
private val CARD_NAME_SHADOW = Color(0xFFE3E3E3)
private val CARD_OUTLINE = Color(0xFF303030)
private val CARD_RIM = Color(0xFFFBFBFB)
private val CARD_TAN = Color(0xFFCBBAA2)
private val CARD_TAN_LINE = Color(0xFFE3DBC3)

@Composable
private fun DsMoveCard(
    view: MoveView?,
    enabled: Boolean,
    textScale: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Grey is used when there is no move or its type has no entry in typeColors.
    val typeColor = view?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)
    // Whole-pixel scale used for all card geometry.
    val px = floor(textScale).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .alpha(if (view != null && enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Seam row in card pixels, floored to a whole row. For example, h 50 with px 2
                // gives floor(25 * 0.56) = 14, drawn at y 28.
                val top = floor(h / px * 0.56f)
                // Layers are painted back to front, so this order decides what shows at the edges.
                drawCardLayer(this, px, w, h, CARD_OUTLINE, 0f, 0f, 0f, 0f, 3f)
                drawCardLayer(this, px, w, h, CARD_RIM, 1f, 1f, 1f, 1f, 2f)
                drawCardLayer(
                    this, px, w, h, lerp(typeColor, Color.Black, 0.55f), 2f, 1f, 2f, 1f, 1f,
                )
                drawCardLayer(this, px, w, h, typeColor, 3f, 1f, 3f, 1f)
                drawRect(
                    lerp(typeColor, Color.Black, 0.3f),
                    Offset(3 * px, top * px),
                    Size(w - 3 * px * 2, h - top * px - px),
                )
                drawCardLayer(this, px, w, h, lerp(typeColor, Color.White, 0.45f), 7f, 2f, 7f, 2f)
                drawCardLayer(this, px, w, h, CARD_FILL, 8f, 3f, 7f, 2f)
                // A one-card-pixel light line on the seam row; the tan area starts one row below
                // it.
                drawRect(
                    CARD_TAN_LINE, Offset(8 * px, top * px), Size(w - 15 * px, px),
                )
                drawRect(
                    CARD_TAN,
                    Offset(8 * px, (top + 1) * px),
                    Size(w - 15 * px, h - (top + 3) * px),
                )
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = view != null && enabled,
                onClick = onClick,
            )
            .padding(
                start = moveCardDp(density, px, 9f),
                end = moveCardDp(density, px, 8f),
                top = moveCardDp(density, px, 3f),
                bottom = moveCardDp(density, px, 2f),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no move, only the card frame is drawn.
        view?.let { MoveCardText(it, textScale, px, CARD_NAME, CARD_NAME_SHADOW, CARD_TEXT, CARD_TEXT_SHADOW) }
    }
}
