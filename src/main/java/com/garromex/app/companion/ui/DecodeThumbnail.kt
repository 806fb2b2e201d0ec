package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.readBytes
import okio.Path.Companion.toPath

/** The slot thumbnail as a bitmap, or null when it can't be read or decoded. */
internal fun decodeThumbnail(thumbPath: String): ImageBitmap? = runCatching { decodeImage(thumbPath.toPath().readBytes()) }.getOrNull()
