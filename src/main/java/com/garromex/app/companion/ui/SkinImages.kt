package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinRepresentation
import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.data.lastModified
import okio.Path
import kotlin.math.roundToInt

object SkinImages {
    /**
     * Largest side requested from the decoder; larger requests are scaled
     * down with the aspect ratio kept.
     */
    const val MAX_SIDE = 4096

    /** Decoder installed by the app: file and target size → bitmap, or null. */
    @Volatile
    var decode: (Path, Int, Int) -> ImageBitmap? = { _, _, _ -> null }

    // keyed on file + lastModified + requested size; holds the last 3 images.
    private val cache = LockedLru<String, ImageBitmap>(3)

    fun load(skin: InstalledSkin, rep: SkinRepresentation, w: Int, h: Int): ImageBitmap? =
        load(skin.file(rep.asset ?: return null) ?: return null, w, h)

    fun load(file: Path, w: Int, h: Int): ImageBitmap? {
        // cap the request so neither side exceeds MAX_SIDE
        val fit = minOf(1f, MAX_SIDE.toFloat() / maxOf(w, h).coerceAtLeast(1))
        // Example: an 8192×2048 request gives fit 0.5 and asks for 4096×1024. Zero or negative
        // sizes still ask for at least 1×1.
        val cw = (w * fit).roundToInt().coerceAtLeast(1)
        val ch = (h * fit).roundToInt().coerceAtLeast(1)
        // Putting lastModified in the key makes a rewritten file miss the cache.
        val key = "$file:${file.lastModified}:$cw:$ch"
        cache.get(key)?.let { return it }
        // A decoder that throws counts as a failed load. Nulls are never cached, so the next call
        // tries the decode again.
        val bmp = runCatching { decode(file, cw, ch) }.getOrNull() ?: return null
        cache.set(key, bmp)
        return bmp
    }
}
