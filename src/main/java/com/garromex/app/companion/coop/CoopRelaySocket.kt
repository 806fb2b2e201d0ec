package com.garromex.app.companion.coop

/** One open socket at the relay: a room or the lobby. Callbacks may arrive on any thread. */
interface CoopRelaySocket {
    interface Listener {
        fun onOpen()
        fun onMessage(bytes: ByteArray)
        /** Called once when the socket is gone; [code] is the close code (1006 when it broke). */
        fun onClosed(code: Int)
    }

    /** Queues [bytes] as one message; false when the socket no longer takes any. */
    fun send(bytes: ByteArray): Boolean

    fun close()
}
