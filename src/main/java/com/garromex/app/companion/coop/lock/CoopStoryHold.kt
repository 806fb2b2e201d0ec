package com.garromex.app.companion.coop.lock

/**
 * Exchanges the story id each side holds, and says when both hold the same one.
 */
class CoopStoryHold(private val clock: () -> Long) {
    /** The id last sent, and when. Re-sent on an interval, so a dropped packet heals. */
    private var lastSent = 0
    private var lastSentAt = 0L

    /** The partner's last reported id, and when it arrived. */
    private var partner = 0
    private var partnerAt = 0L

    /** The id already fired for; cleared when this side lets go or changes. */
    private var fired = 0

    /**
     * What to send and what to start this tick. `null` from either means nothing.
     */
    data class Step(val send: Int?, val go: Int?)

    fun step(
        ownHeld: Int,
        connected: Boolean,
    ): Step {
        val now = clock()

        /**
         * Sends at once on any change, including a change to zero. A non-zero id is then re-sent
         * every SEND_EVERY_MS, and a zero only once.
         */
        val send =
            if (connected && (ownHeld != lastSent || ownHeld != 0 && now - lastSentAt >= SEND_EVERY_MS)) {
                lastSent = ownHeld
                lastSentAt = now
                ownHeld
            } else {
                null
            }

        // Re-arm only once this trainer lets go or changes selection.
        if (ownHeld == 0 || ownHeld != fired) fired = 0

        // A partner id older than STALE_MS counts as none.
        val asked = partner.takeIf { it != 0 && now - partnerAt <= STALE_MS } ?: 0
        /**
         * Fires only while connected, when both sides hold the same non-zero id and the partner's
         * report is fresh, and at most once per hold.
         */
        val go = if (connected && ownHeld != 0 && ownHeld == asked && fired == 0) ownHeld else null
        if (go != null) fired = go

        return Step(send, go)
    }

    fun onPartner(id: Int) {
        partner = id
        // The arrival time, not the send time, decides staleness.
        partnerAt = clock()
    }

    companion object {
        const val SEND_EVERY_MS = 1_000L
        const val STALE_MS = 3_000L
    }
}
