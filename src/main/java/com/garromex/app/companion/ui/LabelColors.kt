package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

// A label's color pair: the top color and the bottom color.
private class LabelColors(val top: Color, val bottom: Color)
