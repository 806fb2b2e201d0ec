package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Loads the art for the thrown ball from a coroutine.
internal class FieldHudBallCountThrownArt(private val thrown: String) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * scope is ignored, and the result is whatever GameArt.get gives for thrown, null included.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = GameArt.get(thrown)
}
