package com.garromex.app.companion

import androidx.compose.ui.geometry.Rect

/**
 * The geometry of one canvas pass.
 */
data class TouchStage(
    val w: Float,
    val h: Float,
    val dp: Float,
    val portrait: Boolean,
    val game: Rect,
    val area: Rect,
    val companion: Rect? = null,
    val gameAspect: Float = 1.5f,
    // Whether the game is a Game Boy title.
    val gameBoy: Boolean = false,
    // Whether the game is a Nintendo DS title.
    val ds: Boolean = false,
)
