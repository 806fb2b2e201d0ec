package com.garromex.app.companion.ui

/** One level-up move: the level it's learnt at, its name, its type, and a move value ([move] defaults to 0). */
data class XyDexMove(val level: Int, val name: String, val type: String, val move: Int = 0)
