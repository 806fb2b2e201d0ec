package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.readBytes
import okio.Path

/**
 * Reads the state thumbnail at [path] and decodes it into an [ImageBitmap].
 * Returns null when reading or decoding fails.
 */
fun decodeStateThumb(
  path: Path,
): ImageBitmap? {
  // Any exception from getting the codec, reading or decoding becomes null rather than
  // propagating.
  return runCatching { PictureCodec.get().decode(path.readBytes()) }.getOrNull()
}
