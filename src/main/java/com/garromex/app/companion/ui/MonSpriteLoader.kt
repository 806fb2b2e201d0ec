package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Supplies the sprite for a species id. */
fun interface MonSpriteLoader {
    /**
     * The result is nullable, so callers must handle a species without a sprite.
     */
    fun load(species: Int): ImageBitmap?
}
