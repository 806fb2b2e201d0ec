package com.garromex.app.companion.data

/** A card icon: its tile data and the palette the tiles index into. */
internal class CardIcon(val tiles: ByteArray, val palette: IntArray)
