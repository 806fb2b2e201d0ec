package com.garromex.app.companion.data

// Locations of the tables used to decode packed text.
class Gen2PackedText(
    val tree: Pair<Int, Int>,
    val rareChars: Pair<Int, Int>,
    val rareRanges: Pair<Int, Int>,
    val controlChars: Pair<Int, Int>,
)
