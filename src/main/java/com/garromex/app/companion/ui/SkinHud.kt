package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import kotlin.Pair

// HUD palette: panel and button backers, text, accents and progress cells.
class SkinHud(
    val fill: Color,          // panel fill
    val layers: List<Pair<Color, Int>>,
    val buttonTop: Color,     // button face gradient (top →
    val buttonLow: Color,     //                       bottom)
    val buttonLayers: List<Pair<Color, Int>>,
    val text: Color,
    val shadow: Color,
    val accent: Color,
    val accentShadow: Color,
    val onAccent: Color,      // text on accent fills
    val muted: Color,         // secondary text
    val cell: Color,          // empty progress cell body
    val cellOn: Color,        // filled progress cell body
    val divider: Color,       // progress-cell frame
    val selected: Color,      // selected row
    val dropShadow: Color,
)
