/*
 * Decodes a ROM's cover image off the main thread into a Compose produceState slot and stores
 * successful results in the activity's bitmap cache under the given key.
 */
package com.garromex.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decode one cover off the main thread and remember it under [key].
 */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadCover(
    hasCover: Boolean,
    activity: LibraryActivity,
    rom: File,
    key: String,
) {
    // Nothing happens when the state already holds a bitmap or the entry has no cover.
    if (value != null || !hasCover) return
    val file = activity.coverFile(rom)
    val decoded =
        withContext(Dispatchers.IO) { decodeCoverBitmap(file) }
    // A failed decode leaves the cache untouched but still sets value to null.
    if (decoded != null) activity.coverBitmaps.put(key, decoded)
    value = decoded
}
