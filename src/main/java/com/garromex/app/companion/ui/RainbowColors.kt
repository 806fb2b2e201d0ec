package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Colour set derived from one base colour: a banded frame, fills, text and shadow.
// Dark mode darkens the fill and uses a near-black outer band in the frame.
internal class RainbowColors private constructor(
    val frame: List<Pair<Color, Int>>,
    /** Selected-frame variant: gets an extra white band before [frame]'s stops. */
    val selectedFrame: List<Pair<Color, Int>>,
    val fill: Color,
    val focusFill: Color,
    val text: Color,
    /** The base colour darkened. */
    val shadow: Color,
) {
    companion object {
        fun of(c: Color, dark: Boolean): RainbowColors {
            // focusFill is lerped from this fill, so in dark mode the focused fill goes about 34%
            // toward black (1 - 0.8 × 0.82).
            val fill = if (dark) lerp(c, Color.Black, 0.20f) else c
            val frame = if (dark) {
                // The dark outer band is a fixed near-black whatever c is; only the inner band
                // follows the base colour.
                listOf(Color(0xFF0B0D11) to 2, lerp(c, Color.White, 0.25f) to 1)
            } else {
                listOf(lerp(c, Color.Black, 0.45f) to 2, lerp(c, Color.White, 0.40f) to 1)
            }
            return RainbowColors(
                frame = frame,
                selectedFrame = listOf(Color.White to 2) + frame,
                fill = fill,
                focusFill = lerp(fill, Color.Black, 0.18f),
                text = Color.White,
                shadow = lerp(c, Color.Black, 0.55f),
            )
        }
    }
}
