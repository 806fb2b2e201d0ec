package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Convert the label rect's top-left corner into a rounded IntOffset.
internal fun labelOffsetMobile(label: Rect): Density.() -> IntOffset = {
  IntOffset(label.left.roundToInt(), label.top.roundToInt())
}
