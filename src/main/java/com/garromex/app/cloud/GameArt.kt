package com.garromex.app.cloud

/**
 * The game's sprite sheet and its layout.
 */
data class GameArt(val sheet: String, val cols: Int, val cell: Int, val count: Int, val egg: Int)
