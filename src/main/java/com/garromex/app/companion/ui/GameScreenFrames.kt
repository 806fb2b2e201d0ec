package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect

/**
 * Where the playing screen placed the game, the controls and the companion
 * panel. [companionShown] tells whether the companion panel is visible.
 */
data class GameScreenFrames(
    val game: Rect,
    val controls: Rect,
    val companion: Rect,
    val companionShown: Boolean,
    /** The portrait layout arrangement, if any. */
    val portrait: PortraitLayout.Arrangement? = null,
)
