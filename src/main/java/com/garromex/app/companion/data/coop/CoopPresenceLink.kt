/*
 * Raw byte transport that sends outgoing byte arrays and delivers incoming ones as a Flow.
 */
package com.garromex.app.companion.data.coop

import kotlinx.coroutines.flow.Flow

interface CoopPresenceLink {
    fun send(bytes: ByteArray)

    val received: Flow<ByteArray>
}
