/*
 * Listens for direct TCP connections and hands each accepted socket, with TCP_NODELAY set, to
 * onAccept on one pool thread. Connections wait in a backlog of 16 until start runs the accept
 * loop. close ends that loop, because the blocked accept then throws IOException.
 */
package com.garromex.app.companion.coop

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executor

class DirectListener(
    bindLoopback: Boolean,
    private val pool: Executor,
    private val onAccept: (Socket) -> Unit,) : CoopTcpListener
{
    // Port 0 lets the OS pick a free port, which is read back through port. A null bind address
    // listens on all interfaces, while loopback limits it to local callers.
    private val server: ServerSocket = ServerSocket(0, 16, if (bindLoopback) InetAddress.getLoopbackAddress() else null)
    override val port: Int get() = server.localPort
    /** Run the accept loop on [pool] until the server socket fails or closes.
     * A failing hand-off closes its socket rather than leaking it. */
    override fun start() {
        // The loop holds one pool thread for the whole life of the listener.
        pool.execute {
            try {
                while (true) {
                    val socket = server
                        .accept()
                    try {
                        socket.tcpNoDelay = true
                        // onAccept runs on the accept thread, so a slow callback delays the next
                        // accept.
                        onAccept(socket)
                    } catch (t: RuntimeException) {
                        coopLog("co-op accept threw ${t.javaClass.simpleName}")
                        try {
                            socket.close()
                        } catch (e: IOException) {
                        }
                    }
                }
            } catch (e: IOException) {
                // ServerSocket closed
            }
        }
    }

    override fun close() {
        try {
            server.close()
        } catch (e: IOException) {
        }
    }
}
