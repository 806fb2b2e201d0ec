package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * A Mystery Dungeon window look that the ITEMS page turns into a bag palette: the [frame] ring
 * (outermost first, each a colour and its width in GBA px), the [fill], the [text] with its
 * [shadow], and the [name] colour that marks the picked tab.
 */
data class PmdPalette(
    val frame: List<Pair<Color, Int>>,
    val fill: Color,
    val text: Color,
    val shadow: Color,
    val name: Color,
)
