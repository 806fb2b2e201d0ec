package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colours a key is drawn with at one moment — its outline, face, lower
 * face, depth, and the letters on it with their shadow.
 */
class KeyColors(
    val outline: Color,
    val face: Color,
    val low: Color,
    val depth: Color,
    val text: Color,
    val shadow: Color,
    /** An optional highlight colour. */
    val shine: Color? = null,
    /** Whether the key shows as pressed. */
    val pressed: Boolean = false,
)
