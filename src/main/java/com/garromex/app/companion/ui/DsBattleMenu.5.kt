package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.round

// ── Palette ────────────────────────────────────────────────────────────
private val MSG_OUTLINE = Color(0xFF494141)
private val MSG_GOLD = Color(0xFFFBDB69)
private val MSG_GOLD_DARK = Color(0xFFEBA238)
private val MSG_SILVER = Color(0xFFDBEBFB)
private val MSG_SILVER_DARK = Color(0xFFAABADB)
private val MSG_SLATE = Color(0xFF616169)
private val MSG_FILL = Color(0xFFFBFBFB)
private val MSG_TEXT = Color(0xFF515159)
private val MSG_SHADOW = Color(0xFFA2A2AA)

/**
 * The DS message window: a dark rounded outline, a gold (or silver) border,
 * an inner slate rule and a light fill, with the text inset inside it.
 */
@Composable
private fun DsMessageWindow(
    text: String,
    metrics: GbaTextMetrics,
    u: Float,
    silver: Boolean = false,
) {
    // Padding follows drawBehind, so the frame covers the full box and only the text is inset, 6u,
    // 2u and 1u inside the fill.
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                val w = size.width
                val h = size.height
                drawPixelRoundRect(MSG_OUTLINE, rectWidth = 2 * u, cornerRadius = u)
                // Inset by `inset` pixels at the top/left and by `endInset` at the right/bottom.
                fun rect(color: Color, inset: Float, endInset: Float = inset) {
                    drawRect(
                        color = color,
                        topLeft = Offset(inset * u, inset * u),
                        size = Size(
                            width = w - (inset + endInset) * u,
                            height = h - (inset + endInset) * u,
                        ),
                    )
                }
                // Order matters because each layer paints over the one before it.
                rect(if (silver) MSG_SILVER_DARK else MSG_GOLD_DARK, 2f)
                // The extra unit at right and bottom leaves a 1u dark strip as shading.
                rect(if (silver) MSG_SILVER else MSG_GOLD, 2f, 3f)
                rect(MSG_SLATE, 3f)
                // The fill is inset 8u at the sides, 4u at the top and 5u at the bottom.
                drawRect(
                    color = MSG_FILL,
                    topLeft = Offset(8 * u, 4 * u),
                    size = Size(w - 16 * u, h - 9 * u),
                )
            }
            .padding(
                start = with(LocalDensity.current) { (14 * u).toDp() },
                end = with(LocalDensity.current) { (10 * u).toDp() },
                top = with(LocalDensity.current) { (5 * u).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Dark ink with a drop shadow, at most two lines.
        GbaText(text, MSG_TEXT, MSG_SHADOW, dsTextMetrics(u), maxLines = 2)
    }
}

/**
 * Text metrics for the DS menus: the tracking comes from the screen density,
 * the font size from [u] times [scale], rounded to whole pixels.
 */
@Composable
fun dsTextMetrics(u: Float, scale: Float = 1f): GbaTextMetrics {
    val density = LocalDensity.current
    return remember(density, u, scale) {
        with(density) {
            // Tracking is 20dp split into 16ths. At density 3 that is 60 / 16 = 3.75, which rounds
            // to 4 px and is never below 2.
            val trackPx = round(20.dp.toPx() / 16f).toInt().coerceAtLeast(2)
            // Whole-pixel scale keeps glyphs crisp. With u = 2.6 this is 3, so the font is 48 px
            // and the line is 60 px.
            val fontScale = round(u * scale).toInt().coerceAtLeast(1).toFloat()
            val fontPx = 16f * fontScale
            GbaTextMetrics(trackPx, trackPx.toDp(), fontPx.toSp(), fontScale, fontPx.toDp(), (fontPx * 1.25f).toDp())
        }
    }
}

/** Cursor pulse offset: steps from 0 up to [frames] and back down again. */
@Composable
fun rememberDsCursorPulse(frames: Int = 2): Float {
    val period = frames + 1
    // For the default frames = 2 the period is 3, so raw runs 0..5 and the step interval is 420 /
    // 3 = 140, using integer division.
    val raw = (rememberSteps(420 / period).value % (period * 2)).toInt()
    // Folds raw 3, 4, 5 back to 2, 1, 0, giving 0,1,2,2,1,0, so the peak and zero each last two
    // steps.
    return if (raw > frames) (frames * 2 + 1 - raw).toFloat() else raw.toFloat()
}
