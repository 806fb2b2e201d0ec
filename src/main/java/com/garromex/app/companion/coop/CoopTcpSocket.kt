package com.garromex.app.companion.coop

/**
 * One side of a connected direct co-op TCP link: [writer] for outbound frames,
 * and [start] feeds inbound messages to `onMessage` until the link closes, then
 * calls `onClosed`. [abort] tears the connection down from outside.
 */
interface CoopTcpSocket {
    val writer: CoopPipe
    /**
     * Inbound frames reach only onMessage; onClosed is called after the link closes.
     */
    fun start(onMessage: (ByteArray) -> Unit, onClosed: () -> Unit)
    fun abort()
}
