package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the cover of [rom] on the IO dispatcher unless a bitmap is already set
 * or [hasCover] is false. A decoded bitmap is cached under [key]; a failed
 * decode leaves the value null.
 */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadCoverBitmap(
    hasCover: Boolean,
    activity: LibraryActivity,
    rom: File,
    key: String,
) {
    // A bitmap that is already loaded is kept, so rerunning the producer never decodes it a second
    // time.
    if (value != null) return
    if (!hasCover) return
    val file = activity.coverFile(rom)
    // A thrown exception or a null from decodeFile leaves value null and skips caching.
    value = withContext(Dispatchers.IO) {
        runCatching { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }.getOrNull()
    }?.also { activity.coverBitmaps.put(key, it) }
}
