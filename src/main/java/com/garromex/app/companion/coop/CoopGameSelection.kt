package com.garromex.app.companion.coop

/**
 * Which game is loaded, its save and the pair tied to it.
 */
class CoopGameSelection(
    /** The loaded ROM's sha1, or null. */
    val romSha1: String?,
    internal val save: CoopSaveId?,
    internal val pair: CoopPair?,
    internal val female: Boolean,
) {
    /** [cheatsLoaded] arrives as an argument instead of being remembered
     *  by the selection. */
    fun decide(cheatsLoaded: Boolean): CoopGameDecision = CoopGameDecision(
        this,
        CoopEndpointSession.gate(romSha1, save, pair != null, cheatsLoaded),
    )
}
