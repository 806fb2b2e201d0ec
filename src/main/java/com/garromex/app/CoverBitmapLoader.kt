package com.garromex.app

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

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
