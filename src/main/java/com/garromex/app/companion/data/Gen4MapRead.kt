package com.garromex.app.companion.data

/** One map observation: block, place, live position and first-arrival count. */
internal class Gen4MapRead(
    val block: Pair<Int, Int>?,
    val place: Int,
    val live: Triple<Int, Int, Int>?,
    val firstArrivals: Long,
)
