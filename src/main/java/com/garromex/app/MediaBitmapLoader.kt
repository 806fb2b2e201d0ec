/*
 * Loads an optional media image into a produceState slot on the IO dispatcher and caches
 * successful decodes.
 */
package com.garromex.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadMedia(
    file: File?,
    key: String?,
    activity: LibraryActivity,
) {
    // Both file and key must be present; a state that already holds a bitmap is left unchanged.
    if (value != null || file == null || key == null) return
    val decoded = withContext(Dispatchers.IO) { decodeMediaBitmap(file) }
    if (decoded != null) activity.coverBitmaps.put(key, decoded)
    value = decoded
}
