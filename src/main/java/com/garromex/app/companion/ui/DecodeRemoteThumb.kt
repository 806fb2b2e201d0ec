package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Fetch thumbnail bytes for [url] and decode them to an [ImageBitmap]. Returns
 * null when there are no bytes or decoding fails.
 */
internal suspend fun <T> decodeRemoteThumb(source: SharedCoverSource<T>, url: String): ImageBitmap? {
    val bytes = source.thumbBytes(url) ?: return null
    // A failure from PictureCodec.get() is caught here too and also yields null.
    return runCatching { PictureCodec.get().decode(bytes) }.getOrNull()
}
