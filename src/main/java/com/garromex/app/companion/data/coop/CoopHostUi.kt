package com.garromex.app.companion.data.coop

/**
 * What the host is shown while an offer is open.
 */
interface CoopHostUi {
    /** A one-line message to the host. */
    fun notice(text: String)

    /** While a link is held open, with the seconds left. */
    fun linkWait(secondsLeft: Int)

    /**
     * Shown while an offer is open, with the partner's name and the seconds left.
     */
    fun asking(partner: String, secondsLeft: Int)

    fun clear()
}
