package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedLru
import okio.FileSystem
import okio.Path

// In-memory LRU of decoded state thumbnails, keyed by string.
object StateThumbs {
    /**
     * A single object, so every caller reads and writes the same entries.
     */
    private val map = LockedLru<String, ImageBitmap>(16)
    fun get(key: String) = map.get(key)
    fun put(key: String, bmp: ImageBitmap) { map.set(key, bmp) }
}

/** Decodes the state thumbnail at [path] with the platform's [PictureCodec]; null when the file
 *  is missing or not a picture. */
fun loadStateThumb(path: Path): ImageBitmap? {
    val codec = PictureCodec.get()
    return runCatching { codec.decode(FileSystem.SYSTEM.read(path) { readByteArray() }) }.getOrNull()
}
