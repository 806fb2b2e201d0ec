package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode the cover bitmap; null when the file can't be decoded. */
private class CoverBitmapLoader(private val file: File) {
    /**
     * decodeFile yields null on undecodable data; runCatching maps any thrown Throwable to null
     * too.
     */
    suspend fun load(): ImageBitmap? = runCatching {
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    }.getOrNull()
}

/** Decodes [file] as a cover; null when it can't be decoded. */
internal suspend fun decodeCoverBitmap(file: File): ImageBitmap? = CoverBitmapLoader(file).load()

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
