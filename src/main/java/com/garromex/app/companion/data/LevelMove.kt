package com.garromex.app.companion.data

/** A move and the level it is learned at by level-up. */
data class LevelMove(val level: Int, val move: Int)
