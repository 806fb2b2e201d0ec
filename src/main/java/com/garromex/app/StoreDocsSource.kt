/*
 * Adapts the Android manuals cache into a DocsSource. It wraps a CachedDocsSource built from
 * DocsStore.cache and a BitmapFactory decoder, and the three overrides only forward to it.
 */
package com.garromex.app

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import android.graphics.BitmapFactory
import com.garromex.app.companion.ui.DocsSource

/**
 * Android: the manuals store, read through [CachedDocsSource]. Image bytes are decoded with
 * [BitmapFactory].
 */
class StoreDocsSource(context: Context) : DocsSource {
    // Image bytes are decoded by BitmapFactory; bytes it can't decode give no image.
    private val delegate = CachedDocsSource(DocsStore.cache(context)) { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }

    /**
     * Nothing is added here: caching, refresh and image lookup all happen in the delegate.
     */
    override fun cached(): DocsApi.Manual? = delegate.cached()
    override fun refresh(): DocsApi.Refresh = delegate.refresh()
    override fun image(manual: DocsApi.Manual, image: DocsApi.Block.Image): ImageBitmap? =
        delegate.image(manual, image)
}
