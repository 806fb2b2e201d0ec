/*
 * Draws a bitmap cropped to its opaque area, which `opaqueBounds` finds, and scales it by the
 * largest whole-number factor that fits the box, with no pixel smoothing. When a colour is given,
 * `enclosedClear` finds the transparent pixels that no edge-to-edge path of transparent pixels
 * reaches. Those pixels are painted in the colour as squares beneath the image. Both scans read
 * every pixel, so each is remembered per bitmap, and `Trim` carries the crop from the first scan
 * into the drawing.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.i18n.tr
import kotlin.collections.ArrayDeque
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/** Trims transparent margins, then scales by a whole-number factor. */
@Composable
fun TrimmedSprite(bitmap: ImageBitmap?, modifier: Modifier, color: Color? = null) {
    val density = LocalDensity.current
    val bounds = remember(bitmap) { if (bitmap != null) opaqueBounds(bitmap) else null }
    // Clear pixels the sprite fully encloses (an eye's whites) get a tint, flat pixel art style.
    val enclosed = remember(bitmap, color != null) {
        // Keyed on whether a colour is present, not on the colour itself, so changing the tint
        // alone does not repeat the flood fill.
        if (color == null || bitmap == null) null else enclosedClear(bitmap)
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        if (bitmap == null || bounds == null) return@BoxWithConstraints
        val scale = with(density) {
            // For a 200x100 px box and a 16x12 trim, min(12.5, 8.33) floors to 8, giving 128x96. A
            // box smaller than the sprite still draws it at scale 1.
            floor(min(maxWidth.toPx() / bounds.width, maxHeight.toPx() / bounds.height))
                .coerceAtLeast(1f)
        }
        Canvas(
            Modifier.size(
                with(density) { (bounds.width * scale).toDp() },
                with(density) { (bounds.height * scale).toDp() },
            )
        ) {
            // The squares go down before the image, so they show only through its transparent
            // pixels.
            if (color != null && enclosed != null) {
                val w = bitmap.width
                for (idx in enclosed) {
                    // Enclosed indices address the whole bitmap, so the trim's offset is
                    // subtracted to place them in the crop.
                    val px = idx % w - bounds.left
                    val py = idx / w - bounds.top
                    drawRect(
                        color = color,
                        topLeft = Offset(px * scale, py * scale),
                        size = Size(scale, scale),
                    )
                }
            }
            drawImage(
                image = bitmap,
                srcOffset = IntOffset(bounds.left, bounds.top),
                srcSize = IntSize(bounds.width, bounds.height),
                dstSize = IntSize(
                    (bounds.width * scale).roundToInt(),
                    (bounds.height * scale).roundToInt(),
                ),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

/** Flood-fills transparency from the edges; holes not reached are fully enclosed. */
internal fun enclosedClear(b: ImageBitmap): IntArray {
    val w = b.width
    val h = b.height
    val pixels = IntArray(w * h)
    b.readPixels(pixels, 0, 0, w, h)
    val outside = BooleanArray(pixels.size)
    val stack = ArrayDeque<Int>()

    fun push(i: Int) {
        // The top byte is alpha, and only fully transparent pixels spread the fill. Marking before
        // pushing keeps each pixel on the stack at most once.
        if (!outside[i] && (pixels[i] ushr 24) == 0) {
            outside[i] = true
            stack.addLast(i)
        }
    }

    // Every border pixel seeds the fill; corners are pushed twice, but the guard drops the repeat.
    for (x in 0 until w) {
        push(x)
        push((h - 1) * w + x)
    }
    for (y in 0 until h) {
        push(y * w)
        push(y * w + w - 1)
    }
    // An explicit stack rather than recursion keeps large transparent areas from deepening the
    // call stack.
    while (stack.isNotEmpty()) {
        val i = stack.removeLast()
        val x = i % w
        val y = i / w
        if (x > 0) push(i - 1)
        if (x < w - 1) push(i + 1)
        if (y > 0) push(i - w)
        if (y < h - 1) push(i + w)
    }
    // In a 3x3 ring of opaque pixels with a clear centre, only index 4 is returned.
    return (0 until w * h).filter { (pixels[it] ushr 24) == 0 && !outside[it] }
        .toIntArray()
}

/** Bounds of non-transparent pixels; the whole bitmap when every pixel is transparent. */
internal fun opaqueBounds(b: ImageBitmap): Trim {
    val width = b.width
    val height = b.height
    val pixels = IntArray(width * height)
    b.readPixels(pixels, 0, 0, width, height)
    // Minimums start past the edge and maximums at -1, so the first opaque pixel sets all four,
    // and maxX < 0 means none was found.
    var minX = width
    var minY = height
    var maxX = -1
    var maxY = -1
    for (y in 0 until height) {
        for (x in 0 until width) {
            if ((pixels[y * width + x] ushr 24) != 0) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
    }
    // Opaque columns 2 through 5 give left 2 and width 4.
    return if (maxX < 0) Trim(0, 0, width, height) else Trim(minX, minY, maxX - minX + 1, maxY - minY + 1)
}

/** The opaque part of a sprite: [width] x [height] pixels from ([left], [top]). */
data class Trim(val left: Int, val top: Int, val width: Int, val height: Int)
