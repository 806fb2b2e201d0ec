package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em

/**
 * Outlined text: a stroke in the text-edge color painted behind a flat fill,
 * on a single line that shrinks to fit the available width.
 */
@Composable
fun PbrText(
    text: String,
    fontSize: Dp,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    /** Outline width; defaults to 9% of [fontSize]. */
    outlineWidth: Dp = fontSize * 0.09f,
    fontWeight: FontWeight = FontWeight.ExtraBold,
    /** Letter-spacing in ems. */
    letterSpacing: Float = 0.02f,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val family = remember { com.garromex.app.companion.ui.theme.FontSource.get().modern() }
    androidx.compose.foundation.layout.BoxWithConstraints(modifier) {
        val outlinePx = with(density) { outlineWidth.toPx() }
        // The outline extends outlinePx past the text on both sides, so that width is reserved
        // from the constraint.
        val maxTextPx = constraints.maxWidth - 2 * outlinePx
        val requestedPx = with(density) { fontSize.toPx() }
        val layout = remember(text, requestedPx, fontWeight, maxTextPx) {
            fun measure(px: Float) = measurer.measure(
                text,
                androidx.compose.ui.text.TextStyle(
                    fontSize = with(density) { px.toSp() },
                    fontWeight = fontWeight,
                    fontFamily = family,
                    letterSpacing = letterSpacing.em,
                ),
                softWrap = false,
                maxLines = 1,
            )
            // Empty text measures 0 wide and is kept as is, which also keeps the ratio below from
            // dividing by zero.
            val first = measure(requestedPx)
            // Shrink to fit the available width (2% margin).
            if (first.size.width <= maxTextPx || first.size.width == 0) {
                first
            } else {
                // Scales the size by the width overshoot, assuming width grows roughly in
                // proportion to font size. For example, 40px text measuring 400px against 300px of
                // room is remeasured at 40 × 300 / 400 × 0.98 = 29.4px.
                measure(requestedPx * maxTextPx / first.size.width * 0.98f)
            }
        }
        // Padded by outlinePx on every side, matching the draw offset, so the stroke stays inside
        // the Spacer's bounds.
        Spacer(
            Modifier
                .size(
                    with(density) { (layout.size.width + 2 * outlinePx).toDp() },
                    with(density) { (layout.size.height + 2 * outlinePx).toDp() },
                )
                .drawBehind {
                    if (outlinePx > 0f) {
                        // The stroke is centred on each glyph edge, so a width of 2 × outlinePx
                        // leaves outlinePx showing outside. It is drawn first so the fill covers
                        // its inner half.
                        drawText(
                            layout,
                            color = PbrColors.textEdge,
                            topLeft = Offset(outlinePx, outlinePx),
                            drawStyle = Stroke(
                                width = 2 * outlinePx,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                    drawText(
                        layout,
                        color = color,
                        topLeft = Offset(outlinePx, outlinePx),
                        drawStyle = Fill,
                    )
                },
        )
    }
}
