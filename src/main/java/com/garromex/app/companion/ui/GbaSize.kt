package com.garromex.app.companion.ui

/**
 * Sizes of the GBA menu's small glyphs, in font pixels.
 */
object GbaSize {
    /** The sort glyph's triangles: 5 font pixels wide and tall (10 px at a font pixel of 2). */
    const val optionSortIcon = 5
}
