package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/** Top highlight and main tone of an HP bar. */
internal data class HpBarColors(
    val top: Color,
    val main: Color,
)
