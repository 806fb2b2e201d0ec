package com.garromex.app.companion.data

/** Which side moves first this turn. */
enum class TurnOrder { YOU_FIRST, FOE_FIRST, TIE }
