package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/** The two vertical stops of a DS button face. */
class DsButtonColors(val top: Color, val bottom: Color)
