package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour set of one bevelled action button: its face plus the shades used for
 * edges, highlight and shadow.
 */
class PtButtonColors(
    val face: Color,
    val dark: Color,
    val mid: Color,
    val light: Color,
    val lit: Color,
    val shadow: Color,
)
