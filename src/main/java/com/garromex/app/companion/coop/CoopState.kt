package com.garromex.app.companion.coop

/** Coop connection state. */
sealed interface CoopState {
    /** @param reason why coop is off, or null when no reason is given. */
    data class Off(val reason: CoopOffReason? = null) : CoopState
    /**
     * Every state except Off carries the partner.
     */
    data class Connecting(val partner: CoopPartner) : CoopState
    data class Connected(val partner: CoopPartner, val direct: Boolean) : CoopState
    data class Disconnected(
        val partner: CoopPartner,
        val reason: CoopDropReason,
        val retryAtMs: Long,
    ) : CoopState
}
