package com.garromex.app.companion.coop

/** A [CoopPipe] whose bytes go out over a relay socket attached once it is open. */
interface CoopRelayPipe : CoopPipe {
    fun attach(socket: CoopRelaySocket)
}
