package com.garromex.app.companion.data.coop

/**
 * Whether received Pokemon passed the check.
 */
interface CoopMonCheck {
    /** Refused, with the reason. */
    data class Refused(val reason: String) : CoopMonCheck

    /**
     * The passing answer; unlike [Refused] it carries no reason.
     */
    object Ok : CoopMonCheck
}
