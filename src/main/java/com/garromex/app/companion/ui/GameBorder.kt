/*
 * Turns a built-in border style into a drawn image for the current viewport. GameBorder asks
 * BuiltInFrames to render a Frame of ARGB pixels, rasterises it once with borderImage, and paints
 * the result into the overlay box that BuiltInFrames.placement computes. Both steps are
 * remembered, so they rerun only when their keys change.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.overlay.BuiltInFrames
import com.garromex.app.overlay.Frame
import com.garromex.app.overlay.Sprite
import kotlin.math.roundToInt

/** Rasterises [frame] into an [ImageBitmap] of the same size. */
fun borderImage(frame: Frame): ImageBitmap {
    val img = ImageBitmap(frame.w, frame.h)
    val canvas = androidx.compose.ui.graphics.Canvas(img)
    val paint = Paint().apply { isAntiAlias = false }
    // Draw each row as horizontal runs of equal colour, skipping transparent runs.
    for (y in 0 until frame.h) {
        var start = 0
        while (start < frame.w) {
            // Pixels are row-major: with w = 4, pixel (1, 2) sits at index 9.
            val c = frame.argb[y * frame.w + start]
            var end = start + 1
            // Grows the run while colours match exactly, so red, red, blue gives rects [0,2) and
            // [2,3).
            while (end < frame.w && frame.argb[y * frame.w + end] == c) end++
            if (c ushr 24 != 0) {
                paint.color = androidx.compose.ui.graphics.Color(c)
                canvas.drawRect(
                    androidx.compose.ui.geometry.Rect(
                        start.toFloat(), y.toFloat(), end.toFloat(), y + 1f,
                    ), paint,
                )
            }
            start = end
        }
    }
    return img
}

/**
 * Draws the [style] border for a [vpWidth]×[vpHeight] viewport around a
 * 160×144 game when [landscape] is set, else a 240×160 one, into the
 * placement's overlay box.
 */
@Composable
fun GameBorder(
    style: BuiltInFrames.Style,
    vpWidth: Int,
    vpHeight: Int,
    landscape: Boolean,
    modifier: Modifier = Modifier,
) {
    val cols = if (landscape) 160 else 240
    val rows = if (landscape) 144 else 160
    // The keys cover every input except cols and rows, which follow from landscape.
    val frame = remember(style, vpWidth, vpHeight, landscape) {
        BuiltInFrames.render(
            style, vpWidth, vpHeight, cols, rows,
            Sprite(LOGO_ROWS, LOGO_PALETTE.mapValues { it.value.toArgb() }),
        )
    }
    val img = remember(frame) { borderImage(frame) }
    val place = BuiltInFrames.placement(vpWidth, vpHeight, cols, rows).overlay
    Canvas(modifier) {
        // FilterQuality.None keeps pixel edges hard when the image is stretched to the box size.
        drawImage(
            img,
            dstOffset = IntOffset(place.x.roundToInt(), place.y.roundToInt()),
            dstSize = IntSize(place.w.roundToInt(), place.h.roundToInt()),
            filterQuality = FilterQuality.None,
        )
    }
}
