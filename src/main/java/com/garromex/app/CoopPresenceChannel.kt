package com.garromex.app

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.data.coop.CoopPresenceLink
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * The presence [CoopPresenceLink] over a [CoopLink]: `received` is the messages of [PRESENCE_TYPE]
 * mapped to their payload; [send] sends bytes as that type.
 */
class CoopPresenceChannel(private val link: CoopLink) : CoopPresenceLink {
    /**
     * Messages of other types pass by this channel untouched.
     */
    override val received: Flow<ByteArray> =
        link.messages.filter { it.type == PRESENCE_TYPE }.map { it.payload }

    override fun send(bytes: ByteArray) {
        // A send the link rejects with IllegalArgumentException is dropped, not thrown to the
        // caller.
        try {
            link.send(PRESENCE_TYPE, bytes)
        } catch (_: IllegalArgumentException) {
            // Rejected by the link; dropped.
        }
    }

    companion object {
        /** The presence message type. */
        const val PRESENCE_TYPE = 0x0100
    }
}
