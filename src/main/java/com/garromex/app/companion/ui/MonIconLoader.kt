package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Supplies an icon for a species id, or for an egg (null if unavailable). */
fun interface MonIconLoader {
    /**
     * Returns null rather than throwing, so callers must handle a missing icon.
     */
    fun load(species: Int, egg: Boolean): ImageBitmap?
}
