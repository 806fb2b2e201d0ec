/*
 * Local-network discovery: start advertises this peer on a port and reports peers found and lost
 * through Listener.
 */
package com.garromex.app.companion.coop

interface CoopLan {

    interface Listener {

        fun found(peer: CoopPeerId, userData: String, addresses: List<CoopEndpoint>)

        fun lost(peer: CoopPeerId)
    }

    fun setUserData(userData: String?)

    fun start(self: CoopPeerId, port: Int, userData: String?, listener: Listener)

    fun stop()
}
