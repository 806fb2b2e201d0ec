/*
 * Declares the co-op transport: start and connect return Int codes, poll returns the next
 * CoopEvent or null, and the per-peer calls act on a CoopPeerId.
 */
package com.garromex.app.companion.coop

interface CoopTransport {
    fun connect(ticket: String): Int
    fun ticket(): String?
    fun poll(): CoopEvent?
    fun start(secretKey: ByteArray, relayUrl: String?, relayOnly: Boolean): Int
    fun endpointId(): CoopPeerId?
    fun accept(peer: CoopPeerId)
    fun deny(peer: CoopPeerId)
    fun send(peer: CoopPeerId, frame: ByteArray): Boolean
    fun disconnect(peer: CoopPeerId)
    fun setPolicy(allowed: Set<CoopPeerId>, pairingOpen: Boolean, lanUserData: String?)
    fun close()
}
