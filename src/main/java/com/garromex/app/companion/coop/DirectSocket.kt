/*
 * Adapts a connected Socket to CoopTcpSocket. Outbound frames go through a PipeWriter whose write
 * lambda frames them onto a buffered okio sink. start runs a pool task that passes each frame from
 * CoopFrames.readTcp to onMessage. When reading stops for EOF, an error or abort, the finally
 * block closes the writer and the socket and then calls onClosed. The writer's onEnd also closes
 * the socket, so either direction can end the link.
 */
package com.garromex.app.companion.coop

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executor
import okio.buffer
import okio.sink
import okio.source

class DirectSocket(private val socket: Socket, private val pool: Executor) : CoopTcpSocket {
    private val output = socket.sink().buffer()
    private val input = socket.source().buffer()
    override val writer: PipeWriter = PipeWriter(
        pool,
        write = { bytes ->
            try {
                CoopFrames.writeTcp(output, bytes)
                // An IOException is reported to the writer as false instead of being thrown.
                true
            } catch (e: IOException) {
                false
            }
        },
        onEnd = ::closeSocket,)
    override fun start(onMessage: (ByteArray) -> Unit, onClosed: () -> Unit) {
        writer.start()
        pool.execute {
            try {
                while (true) onMessage(CoopFrames.readTcp(input))
            } catch (e: IOException) {
                // peer gone (EOF or reset) or the socket was aborted
            } catch (t: RuntimeException) {
                coopLog("co-op tcp reader threw ${t.javaClass.simpleName}")
            } finally {
                // Closing the writer here means a failed read also stops outbound traffic.
                writer.closeNow()
                closeSocket()
                onClosed()
            }
        }
    }

    /**
     * Closing the socket makes the blocked readTcp throw, so the reader's finally still runs and
     * calls onClosed.
     */
    override fun abort() {
        writer.closeNow()
        closeSocket()
    }

    private fun closeSocket() {
        try {
            socket.close()
        } catch (e: IOException) {
        }
    }
    companion object {
        /** Dial the address with the given timeout; the socket comes back connected
         * with TCP_NODELAY on, or null. */
        fun connect(address: InetSocketAddress, timeoutMs: Long): Socket? {
            val socket = Socket()
            return try {
                socket.tcpNoDelay = true
                // Socket.connect treats 0 as no timeout, so the timeout is raised to at least 1
                // ms.
                socket.connect(address, timeoutMs.toInt().coerceAtLeast(1))
                socket
            } catch (e: IOException) {
                // A failed dial closes the unconnected socket instead of leaving it open.
                try {
                    socket.close()
                } catch (e1: IOException) {
                }
                null
            }
        }
    }
}
