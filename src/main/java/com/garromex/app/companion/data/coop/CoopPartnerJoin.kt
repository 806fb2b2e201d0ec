package com.garromex.app.companion.data.coop

class CoopPartnerJoin(private val now: () -> Long) {
    sealed interface State
    data object Idle : State
    data class Prompt(val offer: CoopBattleMsg.Offer, val since: Long) : State
    data class Joining(val battleId: Int) : State
    data object Declined : State

    private var state: State = Idle
    fun getState() = state

    /**
     * Returns a BUSY cancel to send back when the offer can't be shown, or null once a prompt is
     * up. Idle and Declined both take a new offer.
     */
    fun onOffer(o: CoopBattleMsg.Offer, free: Boolean, ready: Boolean): CoopBattleMsg? {
        // Refuse if busy, not free, or not ready.
        if (!free || !ready || state is Prompt || state is Joining) {
            return CoopBattleMsg.Cancel(o.battleId, CoopCancel.BUSY)
        }

        // Otherwise show prompt
        state = Prompt(o, since = now())
        return null
    }

    /** User tapped Join. */
    fun accept(): Int? {
        val s = state as? Prompt ?: return null
        state = Joining(s.offer.battleId)
        return s.offer.battleId
    }

    /** User tapped Decline. */
    fun decline(): Int? {
        val s = state as? Prompt ?: return null
        state = Declined
        return s.offer.battleId
    }

    /** A cancel for this battle dismisses a matching prompt or join. */
    fun onCancel(battleId: Int) {
        val s = state
        if (s is Prompt && s.offer.battleId == battleId) state = Declined
        else if (s is Joining && s.battleId == battleId) state = Declined
    }

    /** Call on a timer; auto-declines after 30s. */
    fun tick() {
        val s = state as? Prompt ?: return
        // At exactly 30,000 ms elapsed the prompt is already declined.
        if (now() - s.since >= 30_000L) state = Declined
    }

    /** Seconds left to accept (0 when not prompting). */
    fun getSecondsLeft(): Int {
        val s = state as? Prompt ?: return 0
        val left = 30_000L - (now() - s.since)
        // Rounds up, so 29,001 ms left shows 30 and 1 ms left shows 1; it reads 0 only once the
        // deadline has passed.
        return if (left <= 0) 0 else ((left + 999) / 1000).toInt()
    }
}
