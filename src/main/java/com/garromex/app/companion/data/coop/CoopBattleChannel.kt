package com.garromex.app.companion.data.coop

import kotlinx.coroutines.flow.Flow

/** The link channel that carries coop battle messages. */
interface CoopBattleChannel {
    val connected: Boolean

    /** Inbound messages as (type, payload). */
    val received: Flow<Pair<Int, ByteArray>>

    /**
     * The Boolean reports whether sending succeeded.
     */
    fun send(type: Int, payload: ByteArray): Boolean
}
