package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hue shifts for theme colours.
 */
object ThemeHue {

    /** [this] re-hued from the hue range [from] to [to]. */
    fun Color.rehue(from: ClosedFloatingPointRange<Float>, to: Float): Color =
        rehued(from, to)
}
