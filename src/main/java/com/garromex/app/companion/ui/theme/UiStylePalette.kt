package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** A UI-style palette: the few values a re-skinnable surface reads. [titleFill]/[titleShadow] drive
 *  the titles, [label]/[labelShadow] the menu rows, the list [stripe]/[rule]. */
class UiStylePalette(
    val titleFill: Color, val titleText: Color, val titleShadow: Color,      // the title fill + its text and shadow
    val titleLayers: List<Pair<Color, Int>>,     // the title's gradient fill layers
    val listFill: Color,                         // the list fill
    val listLayers: List<Pair<Color, Int>>,      // the list's gradient fill layers
    val stripe: Color?, val rule: Color?,        // alt-row stripe + the list rule
    val selected: Color,                         // the selected item's fill
    val label: Color, val labelShadow: Color,    // menu-row text + its shadow
    val sectionFill: Color, val sectionText: Color, val sectionShadow: Color,  // the section chip
    val arrow: Color?,                           // the nav-row arrow cue
    val separatorDark: Color, val separatorLight: Color, val well: Color,      // the separator fills + the slider well
    // null = no variant, the theme colours read as-is.
    val button: KeyColors? = null, val tab: KeyColors? = null, val tabOpen: KeyColors? = null,
    val foeFill: Color? = null, val foeShadow: Color? = null,
    // null = keep the theme-derived cell colours.
    val cells: CellColors? = null,
    // the foe-info cell tints.
    val foeCells: CellColors? = null,
)
