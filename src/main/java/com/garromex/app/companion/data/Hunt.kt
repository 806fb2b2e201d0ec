package com.garromex.app.companion.data

/**
 * A shiny hunt: what's being hunted, how far it has gone, and the shinies
 * found along the way.
 */
data class Hunt(
    val id: Long,
    val method: HuntMethod = HuntMethod.ENCOUNTERS,
    val target: Int = 0,   // pokedex species; 0 accepts any
    val targetName: String = "",
    val count: Int = 0,    // encounters / eggs / resets, by method
    val odds: Int = 0,     // 1-in odds
    val playMillis: Long = 0L,  // active play
    val phases: List<HuntShiny> = emptyList(),
    val found: HuntShiny? = null,
    val status: HuntStatus = HuntStatus.ACTIVE,
    val ended: Long = 0L,
    /** 1-based. */
    val step: Int = 1,
) {
    /** Count per hour of hunt play; null until at least a minute of play exists. */
    val perHour: Int?
        get() {
            if (playMillis < 60_000) return null
            // Example: count 90 over 1_800_000 ms (30 minutes) gives 180. The double math keeps
            // count * 3_600_000 from overflowing Int, and the result is truncated.
            return (count * 3_600_000.0 / playMillis).toInt()
        }

    /** True when this species is what the hunt is after. */
    fun wants(species: Int) = target == 0 || species == target
}
