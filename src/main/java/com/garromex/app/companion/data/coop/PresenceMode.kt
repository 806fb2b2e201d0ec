package com.garromex.app.companion.data.coop

/** Movement-state codes carried in a [PresenceUpdate]'s mode. */
object PresenceMode {
    /**
     * SURF makes PresenceSmoother add a vertical bob to placements.
     */
    const val WALK = 0
    const val RUN = 1
    const val MACH = 2
    const val ACRO = 3
    const val SURF = 4
}
