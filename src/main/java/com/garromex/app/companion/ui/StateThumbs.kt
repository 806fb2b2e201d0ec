package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedLru

// In-memory LRU of decoded state thumbnails, keyed by string.
object StateThumbs {
    /**
     * A single object, so every caller reads and writes the same entries.
     */
    private val map = LockedLru<String, ImageBitmap>(16)
    fun get(key: String) = map.get(key)
    fun put(key: String, bmp: ImageBitmap) { map.set(key, bmp) }
}
