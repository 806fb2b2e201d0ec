package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

// One soft blob: position, radius, colour and delay.
private class Blob(
    val x: Float,
    val y: Float,
    val yw: Float,
    val r: Float,
    val color: Color,
    val delay: Float,
)
