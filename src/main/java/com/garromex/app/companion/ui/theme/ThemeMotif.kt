package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A small decorative-motif grid: each row is a string of palette keys, and
 * [palette] maps each key to its colour.
 */
class ThemeMotif(val rows: List<String>, val palette: Map<Char, Color>)
