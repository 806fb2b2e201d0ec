package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** Colors for a table: grid line, the two alternating cell fills ([a], [b])
 *  and the header band with its text and text shadow. */
class CellColors(
    val line: Color,
    val a: Color,
    val b: Color,
    val head: Color,

    /** Text on the header band. */
    val headText: Color,
    val headShadow: Color,
)
