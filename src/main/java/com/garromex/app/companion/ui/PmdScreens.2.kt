package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.PmdArt

@Composable
private fun PmdText(
    text: String,
    metrics: GbaTextMetrics,
    color: Color = PmdColors.TEXT,
    modifier: Modifier = Modifier,
) = GbaText(text, color, PmdColors.SHADOW, metrics, modifier)

@Composable
private fun PmdBar(
    value: Int,
    max: Int,
    fillColor: Color,
    backgroundColor: Color,
    modifier: Modifier,
) {
    val density = LocalDensity.current
    val pixelPx = gbaPixelPx(density)

    val drawBar: DrawScope.() -> Unit = remember(pixelPx, value, max, fillColor, backgroundColor) {
        {
            drawRect(PmdColors.BAR_LINE)
            // The outline keeps one GBA pixel on each side, so the track is two pixels narrower
            // and shorter and starts one pixel in.
            val inset = 2 * pixelPx
            val inner = Size(size.width - inset, size.height - inset)
            val innerOffset = Offset(pixelPx, pixelPx)
            drawRect(backgroundColor, innerOffset, inner)

            // A max of zero or below draws an empty bar instead of dividing by it, and values past
            // max stay inside the track.
            val fraction = if (max <= 0) 0f else (value.toFloat() / max).coerceIn(0f, 1f)
            // A nonzero value always shows at least one GBA pixel; e.g. 1 of 500 across 100px of
            // track is 0.2px, raised to pixelPx.
            val filledWidth = if (value > 0) (inner.width * fraction).coerceAtLeast(pixelPx) else 0f
            drawRect(fillColor, innerOffset, Size(filledWidth, inner.height))
        }
    }
    Canvas(modifier, drawBar)
}

@Composable
private fun PmdPortrait(portraitId: Int, size: Dp) {
    rememberArtGeneration()
    // Ids of 600 and above fall back to the portrait 600 below when their own is missing.
    val image = (GameArt.get(PmdArt.portraitPath(portraitId))
        ?: if (portraitId >= 600) GameArt.get(PmdArt.portraitPath(portraitId - 600)) else null)

    val density = LocalDensity.current
    val pixelPx = gbaPixelPx(density)
    // Total frame thickness in GBA pixels; the box adds it on both sides so the portrait keeps its
    // requested size.
    val borderGbaPx = PmdColors.FRAME.sumOf { (_, width) -> width }
    val border = density.toDp(borderGbaPx * pixelPx)
    val drawFrame: DrawScope.() -> Unit = remember(pixelPx) {
        { drawLayeredBox(PmdColors.FRAME.inPx(pixelPx), PmdColors.FILL, 2 * pixelPx) }
    }
    Box(
        modifier = Modifier
            .size(size + border * 2)
            .drawBehind(drawFrame),
        contentAlignment = Alignment.Center,
    ) {
        // Without art, only the frame is drawn.
        if (image != null) {
            // Without filtering, scaled pixel art stays sharp.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
        }
    }
}
