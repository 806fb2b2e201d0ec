package com.garromex.app.companion.data.coop

/**
 * The co-op battle view — three calls, no more.
 */
interface CoopBattleUiSink {
    /** Shows the wait for the link, with [secondsLeft] seconds remaining. */
    fun linkWait(secondsLeft: Int)

    /**
     * Shows a short notice.
     */
    fun notice(text: String)

    /** Clears the view. */
    fun clear()
}
