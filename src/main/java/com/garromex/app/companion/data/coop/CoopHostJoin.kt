package com.garromex.app.companion.data.coop

/**
 * The host's side of offering a joint battle and waiting for the answer.
 */

class CoopHostJoin(private val now: () -> Long) {
    sealed interface State

    object Idle : State                        // no battle in progress
    object Single : State                      // a battle, not offered, or we said go it alone
    data class Asking(val battleId: Int, val since: Long) : State
    /**
     * Accepted no longer holds the game, but it still counts as an incoming offer.
     */
    data class Accepted(val answer: CoopBattleMsg.Answer) : State

    var state: State = Idle
        private set

    /** The game is held while this is true. */
    val holdGame: Boolean get() = state is Asking

    /**
     * Replaces any state, including an answer accepted for an earlier battle.
     */
    fun battleStarting(battleId: Int, offer: Boolean) {
        state = if (offer) Asking(battleId, now()) else Single
    }

    /**
     * A lost link ends an open offer. An answer or a cancel only counts for
     * the battle that is being asked about.
     */
    fun linkLost() { if (state is Asking) state = Single }
    fun onAnswer(a: CoopBattleMsg.Answer) {
        val s = state
        // An answer for another battle, or one arriving outside Asking, is dropped.
        if (s !is Asking || a.battleId != s.battleId) return
        state = if (a.accept) Accepted(a) else Single
    }
    fun onCancel(battleId: Int) {
        val s = state
        if (s is Asking && battleId == s.battleId) state = Single
    }

    /** An unanswered offer lapses after 30 seconds. */
    fun tick() {
        val s = state
        // Going by the 30 seconds above, now() is in milliseconds. The offer lapses once exactly
        // 30,000 have passed since it was made.
        if (s is Asking && now() - s.since >= 30_000) state = Single
    }

    /** True while an offer is being asked or has been accepted. */
    fun incomingOffer(): Boolean = state.let { it is Asking || it is Accepted }
}
