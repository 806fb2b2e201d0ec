package com.garromex.app.companion.coop

/** Opens a room socket at the relay. */
interface CoopRelayConnector {
    /** Returns the opening socket for [room] at [relayUrl], reporting to [listener]. */
    fun open(relayUrl: String, room: String, listener: CoopRelaySocket.Listener): CoopRelaySocket
}
