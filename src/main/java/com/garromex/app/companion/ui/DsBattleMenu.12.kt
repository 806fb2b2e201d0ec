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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.floor

private val PT_WHITE = Color(0xFFFBFBFB)

// Unova message box palette.
private val UNOVA_TEXT = Color(0xFFFBFBFB)
private val UNOVA_TEXT_SHADOW = Color(0xFF75A29E)
private val UNOVA_SHADE = Color(0xFF717171)
private val UNOVA_RIM = Color(0xFFFBFBFB)
private val UNOVA_RIM_EDGE = Color(0xFF9A9A9A)
private val UNOVA_FACE = Color(0xFF383838)
private val UNOVA_DOT = Color(0xFF414141)
private val UNOVA_FACE_LOW = Color(0xFF303030)
private val UNOVA_FACE_LOWER = Color(0xFF282828)
private val UNOVA_FACE_LOWEST = Color(0xFF202020)  // darkest bottom edge

/**
 * Pixel-art back button: the fourth action button's plate with an arrow on top.
 * Dimmed while disabled.
 */
@Composable
private fun PtBackButton(
    enabled: Boolean,
    px: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Floored so the plate scales by whole device pixels, and never below 1 so it cannot vanish.
    val s = floor(px).coerceAtLeast(1f)
    val overlay = if (enabled) 1f else 0.45f
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .alpha(overlay)
            .drawBehind {
                // Uses the palette of the fourth action button.
                drawPtButton(PT_ACTIONS[3], s)
                drawArrow(PT_WHITE, PT_ACTIONS[3].shadow, s)
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

/**
 * Message text inside the Unova message box, inset from the top-start corner.
 */
@Composable
private fun UnovaMessage(
    text: String,
    px: Float,
    color: Color = UNOVA_TEXT_SHADOW,
) {
    val density = LocalDensity.current
    // At px = 3 the text sits 18 px from the start and 6 px from the top.
    val innerPadX = 6f * px
    val innerPadY = 2f * px
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = with(density) { innerPadX.toDp() },
                top = with(density) { innerPadY.toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The color parameter sets only the shadow. The fill always stays UNOVA_TEXT.
        GbaText(
            text = text,
            color = UNOVA_TEXT,
            shadow = color,
            metrics = dsTextMetrics(px, 1f),
            maxLines = 2,
        )
    }
}

/**
 * Pixel-art rounded plate that fills the whole draw area: a shade layer,
 * a light rim, a rim edge and the dotted face inside.
 */
private fun DrawScope.drawUnovaPlate(px: Float) {
    val w = size.width
    val h = size.height
    val r = px * 4f  // rounded corner = 4 source-px

    // ── outer shade over the full area ──
    drawPixelRoundRect(UNOVA_SHADE, radius = r, px = px)

    // ── rim (inset 1 source-px) ──
    drawPixelRoundRect(UNOVA_RIM, Offset(px, px), Size(w - 2 * px, h - 2 * px), r - px, px)

    // ── rim edge (inset 3 source-px) ──
    drawPixelRoundRect(UNOVA_RIM_EDGE, Offset(3 * px, 3 * px), Size(w - 6 * px, h - 6 * px), r - 2 * px, px)

    // ── face (inset 4 source-px) ──
    drawUnovaFace(Offset(4 * px, 4 * px), Size(w - 8 * px, h - 8 * px), px)
}

private fun DrawScope.drawUnovaFace(
    origin: Offset, faceSize: Size, px: Float,
) {
    val w = faceSize.width
    val h = faceSize.height
    // The face is filled first so the dots and bands paint over it.
    drawPixelRoundRect(UNOVA_FACE, origin, faceSize, px, px)

    // Dot pattern inside the face: a 2×2 source-px dot every 5 columns /
    // every 5 rows, kept clear of the outermost source-px.
    val cols = (w / px).toInt()
    val rows = (h / px).toInt()
    val step = 5
    var ry = 1
    // The dot's second column (rx + 1) must stay left of the last column (cols - 1). With cols =
    // 12, dots start at columns 1 and 6; column 11 is skipped.
    while (ry + 1 < rows - 1) {
        var rx = 1
        while (rx + 1 < cols - 1) {
            val cx = origin.x + rx * px
            val cy = origin.y + ry * px
            drawRect(UNOVA_DOT, Offset(cx, cy), Size(2f * px, 2f * px))
            rx += step
        }
        ry += step
    }

    // Three progressively darker bands at the bottom of the face, each an
    // eighth of the face height (at least 1 source-px).
    val floorH = (h / px / 8f).let { floor(it).coerceAtLeast(1f) } * px
    val floorColors = listOf(
        UNOVA_FACE_LOW,
        UNOVA_FACE_LOWER,
        UNOVA_FACE_LOWEST,
    )
    // idx 0 sits highest, at h - 3 * floorH, and idx 2 ends at the face's bottom edge, so the
    // darkest band is lowest. Bands are inset 1 source-px on each side.
    floorColors.forEachIndexed { idx, c ->
        drawRect(c, Offset(origin.x + px, origin.y + h - (3 - idx) * floorH), Size(w - 2 * px, floorH))
    }
}
