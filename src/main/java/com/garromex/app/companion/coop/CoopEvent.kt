/*
 * Defines a closed set of co-op events, so a when over CoopEvent can cover every case without an
 * else branch; most events carry the CoopPeerId they concern.
 */
package com.garromex.app.companion.coop

sealed interface CoopEvent {
    data class Ready(val ticket: String) : CoopEvent
    /**
     * Frame is a plain class, not a data class, so two Frames are equal only if they are the same
     * object, and their byte arrays are never compared by content.
     */
    class Frame(val peer: CoopPeerId, val bytes: ByteArray) : CoopEvent
    data class Connected(val peer: CoopPeerId, val pending: Boolean,
                         val outgoing: Boolean, val direct: Boolean) : CoopEvent
    data class Disconnected(val peer: CoopPeerId, val code: Int) : CoopEvent
    data class Path(val peer: CoopPeerId,
                    val direct: Boolean) : CoopEvent
    data class Error(val message: String) : CoopEvent
    data class LanPeer(val peer: CoopPeerId, val userData: String) : CoopEvent
    data class LanGone(val peer: CoopPeerId) : CoopEvent
    data class Relay(val kind: Int, val url: String) : CoopEvent
    /** A dial failed; [code] and [message] describe why. */
    data class DialFailed(val code: Int, val message: String) : CoopEvent
}
