package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.BoxView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Backdrop behind the PC screen: the backdrop tile repeated over the whole area and
 * scrolled by one GBA pixel per step, wrapping after one tile.
 */
@Composable
fun PcBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    val dark = OptionColors.dark
    val snapshot = remember(dark) { PcColors.backdropTile(dark) } // cached per theme brightness
    val pointPx = gbaPixelPx(LocalDensity.current)
    val macroSteps = 32
    val step = rememberSteps(macroSteps + 1, !LightCompanion.on)
    Canvas(modifier.clipToBounds()) {
        val span = macroSteps * pointPx
        // Because of the modulo, the shift stays within 0 to 31 points and never reaches a full
        // tile.
        val shift = (step.value % macroSteps) * pointPx // scroll offset, wraps every tile
        // The grid starts one tile up and left, and shift is always below span, so the top-left
        // edge stays covered. For example, pointPx 3 gives span 96, and step 5 gives shift 15 and
        // a start of -81.
        var y = -span + shift
        while (y < size.height) {
            var x = -span + shift
            while (x < size.width) {
                // FilterQuality.None keeps the scaled tile pixels hard-edged.
                drawImage(snapshot, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                    dstSize = IntSize(span.roundToInt(), span.roundToInt()),
                    filterQuality = FilterQuality.None)
                x += span
            }
            y += span
        }
    }
}

/**
 * The framed wallpaper inside the box panel: an outer and an inner bevel in the
 * wallpaper's own (theme-shaded) colours around the tiled wallpaper fill.
 * A horizontal swipe calls [onWallpaper] with 1 or -1.
 */
@Composable
private fun Wallpaper(
    box: BoxView,
    wallpaperId: Int,
    layer: Int,
    ui: BoxesUiState,
    metrics: GbaTextMetrics,
    onWallpaper: (Int) -> Unit,
    modifier: Modifier,
) {
    val u = metrics.u
    val density = LocalDensity.current
    val px = with(density) { u.toPx() }
    val dark = OptionColors.dark
    val walls = BoxWallpapers.paper(box.wallpaper)
    val wallTile = remember(box.wallpaper, dark, walls) { BoxWallpapers.tile(box.wallpaper, dark) }
    // The tiled fill starts inside both bevels.
    val frame = 4 * px

    BoxWithConstraints(
        modifier
            .clipToBounds()
            .drawBehind {
                val bevelWidth = 2 * px
                bevel(
                    0f, bevelWidth,
                    BoxWallpapers.shade(walls.frameLight, dark),
                    BoxWallpapers.shade(walls.frameDark, dark),
                )
                // The inner bevel starts where the outer one ends. Together they span 4 units,
                // which matches frame.
                bevel(
                    bevelWidth, bevelWidth,
                    BoxWallpapers.shade(walls.edgeTop, dark),
                    BoxWallpapers.shade(walls.edgeRight, dark),
                    BoxWallpapers.shade(walls.edgeLeft, dark),
                    BoxWallpapers.shade(walls.edgeBottom, dark),
                )
                // The tile loops run past the far edges, so this clip keeps the fill off the right
                // and bottom bevels.
                clipRect(frame, frame, size.width - frame, size.height - frame) {
                    val tile = wallTile.width * px
                    var y = frame
                    while (y < size.height) {
                        var x = frame
                        while (x < size.width) {
                            drawImage(wallTile, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                                dstSize = IntSize(tile.roundToInt(), tile.roundToInt()),
                                filterQuality = FilterQuality.None)
                            x += tile
                        }
                        y += tile
                    }
                }
            }
            .pointerInput(wallpaperId) {
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { if (abs(drag) > 24 * px) onWallpaper(if (drag < 0) 1 else -1) },
                    onHorizontalDrag = { _, amount -> drag += amount },
                )
            },
    ) {
        outsideWallpaperControl(frame, px, box, wallpaperId, layer, ui, u, density, metrics)
    }
}
