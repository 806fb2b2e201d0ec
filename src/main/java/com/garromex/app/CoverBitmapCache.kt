package com.garromex.app

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/** Cover bitmap cache bounded at 32 MiB, each entry sized at 4 bytes per pixel. */
class CoverBitmapCache : LruCache<String, ImageBitmap>(32 * 1024 * 1024) {
    /**
     * Counts four bytes per pixel: a 300x400 cover uses 480,000 bytes of budget.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
}
