package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

// Draws the XY map window: the map asset cropped around a spot, with a pin image or a fallback circle at the spot.

/** Optional XY map window: the cropped map asset plus the clean live pin/circle overlay. */
@Composable
fun XyMapWindow(map: XyMapSpot, modifier: Modifier = Modifier, viewSpan: Float = 140f) {
    val bg = rememberXyArt(map.asset)
    val pin = rememberXyArt(map.pin)
    Canvas(modifier = modifier) {
        // Shows viewSpan map units across the width, or the whole map width if it is narrower; a
        // 420px-wide canvas with span 140 gives scale 3 and a 140-unit-wide window.
        val baseScale = size.width / minOf(viewSpan, map.mapW.toFloat())
        val srcW = size.width / baseScale
        val srcH = size.height / baseScale
        // Clamping keeps the window inside the map, and the window starts at 0 when it is larger
        // than the map.
        val left = (map.x - srcW / 2f).coerceIn(0f, (map.mapW - srcW).coerceAtLeast(0f))
        val top = (map.y - srcH / 2f).coerceIn(0f, (map.mapH - srcH).coerceAtLeast(0f))
        drawRect(Color(0xFF3C7FC0))
        if (bg != null) {
            drawImage(
                image = bg,
                srcOffset = IntOffset(left.toInt(), top.toInt()),
                srcSize = IntSize(
                    srcW.toInt().coerceIn(1, map.mapW),
                    srcH.toInt().coerceIn(1, map.mapH),
                ),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            )
        }
        // Measured from the clamped corner, so near map edges the pin leaves the centre.
        val sx = (map.x - left) * baseScale
        val sy = (map.y - top) * baseScale
        val ps = minOf(size.width, size.height) * 0.22f
        if (pin != null) {
            // Lifted by 0.92 of its height so the pin's lower tip lands near the spot.
            drawImage(
                image = pin,
                dstOffset = IntOffset((sx - ps / 2f).toInt(), (sy - ps * 0.92f).toInt()),
                dstSize = IntSize(ps.toInt(), ps.toInt()),
            )
        } else {
            drawCircle(Color(0xFFE83030), radius = ps * 0.20f, center = Offset(sx, sy))
        }
    }
}
