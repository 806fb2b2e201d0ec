/*
 * Fetches a manual image through a DocsSource and caches it under the caller's key.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.garromex.app.DocsApi

internal object DocImageLoader {
    /**
     * A null result skips the cache.
     */
    suspend fun loadDocImage(source: DocsSource, manual: DocsApi.Manual, image: DocsApi.Block.Image, key: String): ImageBitmap? =
        source.image(manual, image)?.also { imageCache.set(key, it) }
}
