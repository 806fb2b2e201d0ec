package com.garromex.app.companion.ui

/**
 * Where the map buttons sit: floating at the top right, in a row of their own, or in the title bar.
 */
internal enum class MapButtonsPlace { TOP_RIGHT, BOTTOM_ROW, TITLE_BAR }
