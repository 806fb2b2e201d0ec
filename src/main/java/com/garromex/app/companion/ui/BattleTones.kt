/*
 * Six read-only colour fields; private, so only this file can use it.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

private class BattleTones(
    val base: Color,
    val ring: Color,
    val thin: Color,
    val top: Color,
    val bands: List<Pair<Int, Color>>,
    val place: List<Color>,
)
