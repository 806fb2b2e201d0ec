package com.garromex.app

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.ui.DocsSource

/**
 * [DocsSource] glued from two parts that don't know about each other:
 * the cache and the decoder that turns stored image bytes into bitmaps.
 *
 * @param decode Stored bytes to bitmap.
 * @param cache The on-disk half.
 */
class CachedDocsSource(
    private val cache: DocsCache,
    private val decode: (ByteArray) -> ImageBitmap?,
) : DocsSource {
    override fun cached(): DocsApi.Manual? = cache.cached()

    override fun refresh(): DocsApi.Refresh = cache.refresh()

    /**
     * Null when the cache has no bytes for the image or decode cannot turn them into a bitmap.
     */
    override fun image(manual: DocsApi.Manual, image: DocsApi.Block.Image): ImageBitmap? =
        cache.image(manual, image)?.let(decode)
}
