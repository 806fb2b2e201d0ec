package com.garromex.app.companion.ui

/** Which corner element: the map, the party, or the buttons. */
internal enum class CornerPart { MAP, PARTY, BUTTONS }
