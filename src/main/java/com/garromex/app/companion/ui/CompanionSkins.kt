package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The companion chrome's skin and whether, in game, it takes the game's colours or the user's
 * own theme.
 */
object CompanionSkins {
    /** The modern skin: smooth props over the default role colours. */
    val MODERN = CompanionSkin(id = "modern", smooth = true)

    /** True while the chrome wears the game's colours in game; false keeps the user's theme. */
    var enabled by mutableStateOf(true)

    /** Told each change of [enabled], so it can be stored. */
    var onChange: (Boolean) -> Unit = {}

    /** Sets [enabled] and reports it to [onChange]. */
    fun change(on: Boolean) {
        enabled = on
        onChange(on)
    }

    /** The skin the companion chrome wears. */
    val current: CompanionSkin get() = MODERN

    /** The running game's hue, set by the game screen while it has one; null otherwise. */
    var gameHue: Float? by mutableStateOf(null)

    /** 3DS games with their own look wear it while game colours are on. */
    val n3dsOwnLook: Boolean get() = enabled
}
