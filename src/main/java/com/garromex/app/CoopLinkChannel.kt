/*
 * Connects a CoopLink to the battle channel interface by filtering on message type in both
 * directions. The connection status is read from the link's state each time it is asked for, so it
 * reflects the moment of the call.
 */
package com.garromex.app

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.data.coop.CoopBattleChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * [CoopBattleChannel] over a [CoopLink]: only message types within
 * [BATTLE_TYPES] are sent or received.
 */
class CoopLinkChannel(private val link: CoopLink) : CoopBattleChannel {

    override val connected: Boolean
        get() = link.state.value is CoopState.Connected

    override fun send(type: Int, payload: ByteArray): Boolean {
        // Types outside the battle range are refused.
        if (type !in BATTLE_TYPES) return false
        return try { link.send(type, payload) }
        // A rejected send is reported as not sent.
        catch (_: IllegalArgumentException) { false }
    }

    /**
     * Messages of other types are dropped here rather than kept, and each pair passes the type and
     * payload through as they arrived.
     */
    override val received: Flow<Pair<Int, ByteArray>> =
        link.messages
            .filter { it.type in BATTLE_TYPES }
            .map { it.type to it.payload }

    companion object {
        /**
         * The range includes both ends: 512 and 767 pass, while 511 and 768 do not.
         */
        val BATTLE_TYPES = 512..767
    }
}
