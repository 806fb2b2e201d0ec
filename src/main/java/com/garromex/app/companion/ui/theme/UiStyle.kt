package com.garromex.app.companion.ui.theme

/** The interface style: how the menu chrome is drawn, independent of the theme colours.
 *  Each style is mapped to a [UiStylePalette]. */
enum class UiStyle(val label: String) { CLASSIC("CLASSIC"), SUMMARY_MINT("SUMMARY MINT"), MODERN("MODERN") }
