package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Fetch the small menu icon for one box-grid slot, cropped to its first frame, or null on any
 * failure. [egg] selects the egg icon instead of the species icon.
 */
internal suspend fun loadBoxMonIconBitmap(loader: MonIconLoader, species: Int, egg: Boolean): ImageBitmap? =
    runCatching { loader.load(species, egg) }.getOrNull()?.let { cropToFirstFrame(it) }
