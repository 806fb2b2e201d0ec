package com.garromex.app.companion.coop.speed

/**
 * The shared (linked) speed rules. Pure, no android.
 */
object SharedSpeedRules {

    /**
     * Which multiplier does the player want right now?
     *
     * Linked → the agreed [shared] speed. Solo → [solo].
     */
    fun requested(shared: Float?, solo: Float): Float =
        shared ?: solo

    /**
     * Whether this side reports itself as slowed: smart mode is on, a speed-up is requested and the local smart factor slows it.
     */
    fun localSlowedToSend(smartMode: Boolean, requested: Float, localSmartSlows: Boolean): Boolean =
        smartMode && requested > 1f && localSmartSlows

    /**
     * Whether the speed-up counts as slowed.
     *
     * Solo: this phone's own factor decides.
     *
     * Linked: the partner's slowdown counts too.
     */
    fun slowed(
        shared: Float?,
        requested: Float,
        smartMode: Boolean,
        localSmartSlows: Boolean,
        partnerSlowed: Boolean,
    ): Boolean = if (shared != null) {
        // Linked: a partner's slowed report counts even with local smart mode off; speeds at or
        // below 1 are never slowed.
        requested > 1f &&
            ((smartMode && localSmartSlows) || partnerSlowed)
    } else {
        // Solo matches localSlowedToSend.
        smartMode && requested > 1f && localSmartSlows
    }
}
