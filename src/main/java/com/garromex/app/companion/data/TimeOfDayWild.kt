package com.garromex.app.companion.data

data class TimeOfDayWild(
    val hourAddr: Long,
    val setByHour: List<Int>,   // 24 entries, 0..3
    val fallback: Int,
    val night: Int,
) {
    /** The encounter set that holds for the player's current in-game hour. */
    fun setOf(p: SaveProgress?): Int? {
        // Missing progress or an hour outside 0..23 gives null, not fallback. setByHour is indexed
        // directly, so it needs 24 entries.
        val h = p?.variable(65536)?.takeIf { it in 0 until 24 } ?: return null
        return setByHour[h]
    }

    companion object {
        // Heart Gold / Soul Silver.
        val HEART_AND_SOUL = TimeOfDayWild(
            hourAddr = 0x3006092,
            setByHour = List(24) { h -> when {
                h in 6..9   -> 0   // morning
                h in 10..17 -> 1   // day
                h == 18     -> 2   // evening
                else        -> 3   // night, and early hours
            }},
            fallback = 1,
            night = 3,
        )
    }
}
