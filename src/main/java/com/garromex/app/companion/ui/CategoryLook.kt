package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The colours of a category's art. [back] is the flat backdrop, [stripe] the checker squares, [text] the
 * name fill, and [shadow] the darker twin drawn behind it.
 */
class CategoryLook(val back: Color, val stripe: Color, val text: Color, val shadow: Color,
                   /** Opacity of the name's shadow in the modern view. */
                   val shadowAlpha: Float = 0.35f,
)
