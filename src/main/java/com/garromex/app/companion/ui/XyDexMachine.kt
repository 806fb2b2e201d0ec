package com.garromex.app.companion.ui

/** One machine entry in a dex detail: its label, the item id, the move's name and type, and a move value
 *  ([move] defaults to 0). */
data class XyDexMachine(val label: String, val item: Int, val name: String, val type: String, val move: Int = 0)
