package com.garromex.app.companion.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** A selectable display font. */
sealed interface FontChoice {
    /**
     * Shown in the font menu and matched by label in AppFonts.pick.
     */
    val label: String

    /** The font family to draw with. */
    fun family(): FontFamily?

    /** Whether this is a pixel font. */
    val pixel: Boolean

    /** Size factor relative to the PIXEL font. */
    val sizeScale: Float
}
