package com.garromex.app.companion.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlin.math.roundToInt

// A stepped value changed with the left and right direction keys.
private const val frameInc = 1
class SettingSlider(
  val value: Int,
  val range: IntRange,
  val step: Int,
  val onChange: (Int) -> Unit,
) {
  val fraction: Float
    get() = (value - range.first).toFloat() / (range.last - range.first)

  fun onKey(e: KeyEvent): Boolean {
    val dir = when (e.key) {
      Key.DirectionLeft -> -frameInc
      Key.DirectionRight -> frameInc
      else -> return false
    }
    // Key up on a direction key still returns true, so the event is consumed either way.
    if (e.type == KeyEventType.KeyDown) set(value + dir * step)
    return true
  }

  // Snaps to the nearest step from range.first and clamps to the range.
  fun set(v: Int) {
    // E.g. range 0..100, step 10: 47 snaps to 50; 107 snaps to 110, then clamps to 100.
    val snapped = (range.first + ((v - range.first).toFloat() / step).roundToInt() * step)
      .coerceIn(range)
    if (snapped != value) onChange(snapped)
  }
}
