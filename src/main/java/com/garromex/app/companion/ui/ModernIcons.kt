package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun ModernIcon(glyph: ModernGlyph, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) { drawGlyph(glyph, color) }
}

/** Draws a glyph tinted with its top-to-low gradient. */
@Composable
fun ModernColorIcon(glyph: ModernGlyph, modifier: Modifier = Modifier) {
    // Render the glyph into an offscreen layer, then gate a tint gradient's alpha
    // by the glyph's coverage — laying it over the glyph would colour the whole
    // bounding box and turn every icon into a coloured square.
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // Only this layer's alpha survives SrcIn, so any opaque colour works here.
        drawGlyph(glyph, Color.White)
        drawRect(
            brush = Brush.verticalGradient(listOf(glyph.top, glyph.low)),
            blendMode = BlendMode.SrcIn,
        )
    }
}

/** A tile: rounded card, gradient fill, glossy highlight, glyph. */
@Composable
fun ModernTile(glyph: ModernGlyph, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Corner radius is 28% of the shorter side, about 13.4 px on a 48 px tile.
            val r = size.minDimension * 0.28f
            // Offset shadow first, then the fill on top of it.
            drawRoundRect(
                color = Color(0x261B2A55), topLeft = Offset(0f, size.height * 0.04f),
                size = size, cornerRadius = CornerRadius(r, r),
            )
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(glyph.top, glyph.low)),
                size = Size(size.width, size.height * 0.98f), cornerRadius = CornerRadius(r, r),
            )
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(Color(0x55FFFFFF), Color(0x00FFFFFF)),
                    endY = size.height * 0.5f,
                ),
                size = Size(size.width, size.height * 0.5f), cornerRadius = CornerRadius(r, r),
            )
            val pad = size.minDimension * 0.2f
            // The scale pivots at the translated origin, so the glyph's top-left stays at (pad,
            // pad).
            withTransform({
                translate(pad, pad)
                val sz = this@Canvas.size
                // The glyph is drawn to the full canvas size, so scaling by (width − 2·pad)/width
                // squeezes it into the inset box. For example, on a 48×48 tile pad is 9.6 and s is
                // 0.6, so the glyph spans 28.8 px between x = 9.6 and 38.4.
                val s = (sz.width - 2f * pad) / sz.width
                val sy = (sz.height - 2f * pad) / sz.height
                scale(s, sy, Offset.Zero)
            }) {
                drawGlyph(glyph, Color.White)
            }
        }
    }
}

private val GLYPH_GRID = Rect(0f, 0f, 24f, 24f)
