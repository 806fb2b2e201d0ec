package com.garromex.app.companion.data.coop

/**
 * The companion-side double-battle JOIN offers.
 */
object CoopJoin {

    /** Gate for a story double battle: both sides sit at the SAME trainer
     * object at the SAME event (eventId), the trainer is unbeaten on both
     * sides, and the partner is free. */
    fun storyOffer(
        host: CoopJoinRules.StoryAt,
        partner: CoopJoinRules.StoryAt,
        partnerFree: Boolean,
    ): Boolean =
        CoopJoinRules.storyOffer(host, partner, partnerFree)
}
