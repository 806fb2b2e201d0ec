/*
 * An established co-op connection exposes its state and incoming messages, and a typed send that
 * reports success.
 */
package com.garromex.app.companion.coop

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface CoopLink {

    val state: StateFlow<CoopState>

    val messages: SharedFlow<CoopMessage>

    fun send(type: Int, payload: ByteArray): Boolean
}
