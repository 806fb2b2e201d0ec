package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The accent colours of the library's tiles: the ring of the focused tile ([GbaMint], also the
 * title plate's frame and the save mark), the ring of the selected one ([GbaHotPink]) and the plate
 * under the title ([GbaDeepPlum]).
 */
val GbaMint = Color(0xFF6FE3B4)
val GbaHotPink = Color(0xFFFF4FA3)
val GbaDeepPlum = Color(0xFF3A1F45)

/** The glow behind a favourite's star. */
val Color.Companion.Gold: Color get() = Color(0xFFFFC93C)
