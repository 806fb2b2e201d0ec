/*
 * Decodes a ROM's cover file into this produceState value on the IO dispatcher, and caches
 * successful results in the activity's coverBitmaps under key.
 */
package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun ProduceStateScope<androidx.compose.ui.graphics.ImageBitmap?>.loadCoverBitmap(hasCover: Boolean, activity: LibraryActivity, rom: File, key: String) {
    // Returns at once if a bitmap is already held or the ROM has no cover, so no decode runs.
    if (value != null || !hasCover) {
        return
    }
    val file = activity.coverFile(rom)
    // Decoding failures leave the cover empty instead of crashing the list
    val bitmap: ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }.getOrNull()
    }
    // Null results are not cached and leave the value null.
    if (bitmap != null) {
        activity.coverBitmaps.put(key, bitmap)
    }
    value = bitmap
}
