package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Loads the front sprite for [species]; a failed load gives null.
 */
internal suspend fun loadMonFrontSprite(sprites: MonSpriteLoader, species: Int): ImageBitmap? =
    runCatching { sprites.load(species) }.getOrNull()
