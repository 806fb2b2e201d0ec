package com.garromex.app.companion.coop

/** Opens the own-lobby socket at the relay. */
interface CoopLobbyConnector {
    /** Returns the opened socket, reporting to [listener]. */
    fun openLobby(relayUrl: String, listener: CoopRelaySocket.Listener): CoopRelaySocket
}
