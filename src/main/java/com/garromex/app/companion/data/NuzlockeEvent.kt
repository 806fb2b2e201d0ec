package com.garromex.app.companion.data

/**
 * Something the Nuzlocke tracking noticed and reports to the player.
 */
sealed class NuzlockeEvent {
    /** A duplicate encounter of [foe]. */
    data class Dupe(val foe: String) : NuzlockeEvent()

    /** A mon in your run died. */
    data class Died(val name: String) : NuzlockeEvent()

    /** A dead mon is still in the party. */
    data class DeadInParty(val name: String) : NuzlockeEvent()

    /** The first encounter on [areaName]. */
    data class FirstEncounter(val areaName: String, val foe: String) : NuzlockeEvent()

    /** A mon was caught on [areaName]. */
    data class Caught(val name: String, val areaName: String) : NuzlockeEvent()

    /** An area that has already been used. */
    data class AreaUsed(val areaName: String) : NuzlockeEvent()
}
