/*
 * Abstracts where the docs manual comes from: a cached copy, a refresh, and the manual's images.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.garromex.app.DocsApi

interface DocsSource {
    fun cached(): DocsApi.Manual?
    fun refresh(): DocsApi.Refresh
    fun image(manual: DocsApi.Manual, image: DocsApi.Block.Image): ImageBitmap?
}
