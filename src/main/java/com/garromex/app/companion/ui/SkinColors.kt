package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import kotlin.Pair

// Palette for the screen drawn over the skin's backdrop: title bar, list
// panel, tabs, text with shadows, dividers, frame and button colors.
class SkinColors(
    val titleLayers: List<Pair<Color, Int>>,  // title-bar backer layers
    val titleFill: Color,
    val titleText: Color,
    val titleShadow: Color,
    val listLayers: List<Pair<Color, Int>>,   // list-panel backer layers
    val listFill: Color,
    val rowSelected: Color,                   // selected row highlight
    val label: Color,
    val labelShadow: Color,
    val value: Color,
    val valueShadow: Color,
    val tabSelectedFill: Color,
    val tabIdleFill: Color,
    val onBackdrop: Color,
    val onBackdropShadow: Color,
    val muted: Color,
    val mutedShadow: Color,
    val divider: Color,
    val frameDark: Color,
    val frameLight: Color,
    // Optional button palette; `null` by default.
    val buttonLayers: List<Pair<Color, Int>>? = null,
    val buttonFill: Color? = null,
    val buttonText: Color? = null,
    val buttonShadow: Color? = null,
)
