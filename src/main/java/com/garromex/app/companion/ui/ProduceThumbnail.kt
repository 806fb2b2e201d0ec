package com.garromex.app.companion.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load the slot thumbnail off the main thread unless already set, caching it under thumbKey. */
internal suspend fun ProduceStateScope<ImageBitmap?>.produceThumbnail(
    thumbPath: String?,
    thumbKey: String?,
) {
    // Nothing to do when a bitmap is already set or there is no path or key.
    if (value != null || thumbPath == null || thumbKey == null) return
    val bitmap = withContext(Dispatchers.IO) { decodeThumbnail(thumbPath) }
    // A failed decode is not cached, so a later run tries again.
    if (bitmap != null) StateThumbs.put(thumbKey, bitmap)
    value = bitmap
}
