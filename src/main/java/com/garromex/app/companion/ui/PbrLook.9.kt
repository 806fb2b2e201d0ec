package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity

/**
 * Draws a rounded pill behind a single line of text, with all sizes multiplied by [scale].
 */
@Composable
private fun PbrTag(text: String, accent: Color, scale: Float, modifier: Modifier) {
    // All sizes are pixels times scale, converted to dp through the current density.
    val d = LocalDensity.current
    // drawBehind comes before padding, so the pill covers the padded area, not just the text.
    Box(
        modifier = modifier
            .drawBehind {
                // Half the height as the radius gives fully round ends at any width.
                val r = size.height / 2f
                // light outer rim, then the accent fill inset by one scaled pixel
                drawRoundRect(
                    color = lerp(accent, Color.White, 0.5f),
                    cornerRadius = CornerRadius(r),
                    size = size,
                )
                // Deflate shrinks every side by scale pixels, so the rim is one scaled pixel wide;
                // with scale 2, a 40×20 pill gets a 36×16 fill at (2,2).
                val inner = Rect(Offset.Zero, size).deflate(1f * scale)
                drawRoundRect(
                    color = accent,
                    cornerRadius = CornerRadius(inner.height / 2f),
                    topLeft = inner.topLeft,
                    size = inner.size,
                )
            }
            .padding(
                horizontal = with(d) { (7f * scale).toDp() },
                vertical = with(d) { (1f * scale).toDp() },
            ),
    ) {
        PbrText(
            text = text,
            sizeDp = with(d) { (11f * scale).toDp() },
            letterSpacing = with(d) { (0.9f * scale).toDp() },
        )
    }
}
