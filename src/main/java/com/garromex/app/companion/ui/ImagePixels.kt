package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.data.RomArt

/**
 * A decoded [ImageBitmap] for each archive image, memoized in one
 * [LockedLru].
 */
private val drawn =
    LockedLru<RomArt.Image, ImageBitmap>(512)

/** Builds an [ImageBitmap] from a packed ARGB pixel buffer. */
internal fun imageBitmapOf(argb: IntArray, width: Int, height: Int): ImageBitmap =
    PictureCodec.get().fromArgb(argb, width, height)

/** Decodes encoded image bytes to an [ImageBitmap]. */
internal fun decodeImage(bytes: ByteArray): ImageBitmap? =
    PictureCodec.get().decode(bytes)

/** The ARGB pixels of an [ImageBitmap]. */
internal fun ImageBitmap.argb(): IntArray {
    // One Int per pixel, so a 16×16 bitmap needs 256 entries; readPixels fills the whole bitmap
    // into it.
    val out = IntArray(width * height)
    readPixels(out)
    return out
}

/** The `w×h` sub-rectangle at (`x`, `y`), as a new bitmap. */
internal fun ImageBitmap.crop(x: Int, y: Int, w: Int, h: Int): ImageBitmap {
    // Sized to the crop, not the source: readPixels copies only the w×h region starting at (x, y).
    val out = IntArray(w * h)
    readPixels(out, x, y, w, h)
    return imageBitmapOf(out, w, h)
}

/**
 * The [ImageBitmap] for an archive [RomArt.Image]'s pixels, memoised
 * through the [drawn] map.
 */
internal fun RomArt.Image.imageBitmap(): ImageBitmap =
    drawn[this] ?: imageBitmapOf(argb, width, height).also { drawn[this] = it }
