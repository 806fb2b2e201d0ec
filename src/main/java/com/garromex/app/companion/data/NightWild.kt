package com.garromex.app.companion.data

/** Day/night wild-encounter settings; hours inside [day] count as daytime. */
data class NightWild(
    val hourAddr: Long,
    val day: IntRange = 7..19,
    val skipGroup: Int = -1,
    val skipNum: Int = -1,
    /** Separate day and night header tables; 0 when not used. */
    val dayHeaders: Long = 0L,
    val nightHeaders: Long = 0L,
) {
    /**
     * True once either header table is set; one nonzero address is enough.
     */
    val arrays: Boolean get() = dayHeaders != 0L || nightHeaders != 0L

    /** False for maps in [skipGroup] or with number [skipNum]. */
    fun applies(group: Int, num: Int): Boolean = group != skipGroup && num != skipNum

    fun isNight(p: SaveProgress?): Boolean {
        // Variable 65536 holds the current hour; out-of-range values count as day.
        val h = p?.variable(65536)?.takeIf { it in 0..23 } ?: return false
        // With the default 7..19, hour 19 is day and 20 is night.
        return h !in day
    }
}
