package com.garromex.app.companion.data.coop

/**
 * Pure offer rules for double battles, including story battles. Kept free
 * of Android types so it is unit-testable.
 */
object CoopJoinRules {

    /** A spot on the overworld: which map and the tile within it. */
    data class Spot(val mapGroup: Int, val mapNum: Int, val tileX: Int, val tileY: Int)

    /** The other player is "nearby" when on the SAME map within [range] steps
     * (Manhattan distance, |dx|+|dy|<=range). */
    fun nearby(me: Spot?, partner: Spot?, range: Int): Boolean {
        /**
         * An unknown position on either side counts as not nearby.
         */
        if (me == null || partner == null) return false
        /**
         * Tile coordinates only compare within one map, so matching tiles on different maps are
         * never nearby.
         */
        if (me.mapGroup != partner.mapGroup || me.mapNum != partner.mapNum) return false
        /**
         * Manhattan distance, so a partner 2 tiles across and 3 down is 5 steps away. That counts
         * as nearby at range 8 but not at range 4.
         */
        return (kotlin.math.abs(me.tileX - partner.tileX) +
            kotlin.math.abs(me.tileY - partner.tileY)) <= range
    }

    /** Which trainer object a story talk is pointed at, and its current
     * beaten state. [NONE] stands for no target. */
    data class StoryAt(val eventId: Int, val trainerId: Int, val beaten: Boolean) {
        companion object {
            /**
             * eventId 0 fails storyOffer, so two NONE sides never match.
             */
            val NONE = StoryAt(0, 0, false)
        }
    }

    /** Story gate: both sides name the same non-zero event and the same
     * trainer, neither side has beaten it, and the partner is free. */
    fun storyOffer(host: StoryAt, partner: StoryAt, partnerFree: Boolean): Boolean =
        host.eventId != 0 && host.eventId == partner.eventId &&
            host.trainerId == partner.trainerId &&
            !host.beaten && !partner.beaten && partnerFree

    /** An offer needs a set kind (non-zero) and every gate to hold. */
    fun mayOffer(kind: Int, connected: Boolean, partnerReady: Boolean,
                 partnerFree: Boolean, nearby: Boolean, selfReady: Boolean): Boolean =
        kind != 0 && connected && partnerReady &&
            partnerFree && nearby && selfReady

    /** Selectable radius steps, ascending; [DEFAULT_RANGE] is the default. */
    val RANGES = listOf(2, 4, 8, 16, 32)
    /**
     * This value is one of RANGES.
     */
    const val DEFAULT_RANGE = 8

    /** Prompt timeout in milliseconds. */
    const val PROMPT_MS = 30_000L

    /** Link grace period in milliseconds. */
    const val LINK_GRACE_MS = 60_000L
}
