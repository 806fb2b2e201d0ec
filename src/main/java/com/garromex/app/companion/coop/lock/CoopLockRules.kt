package com.garromex.app.companion.coop.lock

object CoopLockRules {
    /** How long the link may stay lost before a locked duo stands down. */
    const val LINK_GRACE_MS: Long = 3_000

    /**
     * Why a lock can't be offered right now, or `null` when the duo qualifies.
     * Checked in order.
     */
    fun refusal(
        paired: Boolean,
        connected: Boolean,
        ownParty: Int,
        partnerParty: Int?,
    ): LockRefusal? =
        when {
            // Pairing is checked first, so an unpaired trainer sees NOT_PAIRED whatever the link
            // or counts.
            !paired -> LockRefusal.NOT_PAIRED
            !connected -> LockRefusal.NOT_CONNECTED
            // Both sides only qualify with a party count of zero.
            ownParty != 0 -> LockRefusal.OWN_NOT_NEW
            // A partner count that hasn't arrived is null, which isn't zero, so it refuses too.
            partnerParty != 0 -> LockRefusal.PARTNER_NOT_NEW
            else -> null
        }

    /**
     * Should a standing lock stand down right now?
     *
     * Only outside a battle, and only once the link has been lost for at least
     * [LINK_GRACE_MS].
     */
    fun holdForLink(
        locked: Boolean,
        connected: Boolean,
        battleActive: Boolean,
        lostForMs: Long,
    ): Boolean = locked && !battleActive && !connected && lostForMs >= LINK_GRACE_MS
}
