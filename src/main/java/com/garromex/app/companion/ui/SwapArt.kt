package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * An image to project on the overlay during a swap, plus the [trim] that crops its blank margin.
 * [paper]/[holes] optionally add a letterbox backdrop behind it; both default to none.
 */
internal class SwapArt(
    val image: ImageBitmap,
    val trim: Trim,
    val paper: Color? = null,
    backdropEnclosedClear: IntArray? = null,
) {
    val holes: IntArray? = backdropEnclosedClear
}
