package com.garromex.app.companion.data

/** A MAPSEC id paired with a dungeon id. */
data class MapPick(val mapsec: Int, val dungeon: Int)
