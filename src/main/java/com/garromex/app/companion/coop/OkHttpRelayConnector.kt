/*
 * Opens relay rooms and the lobby as WebSockets on one OkHttp client and wraps each in a
 * CoopRelaySocket. Handshake closes, plain closes and failures all pass through one guarded end
 * step, so the listener hears onClosed at most once per socket.
 */
package com.garromex.app.companion.coop

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Relay sockets as WebSockets: a room at `<relay>/room/<id>`, the lobby at `<relay>/lobby`.
 * Messages are binary.
 */
class OkHttpRelayConnector(
    private val client: OkHttpClient = shared,
) : CoopRelayConnector, CoopLobbyConnector {

    override fun open(relayUrl: String, room: String, listener: CoopRelaySocket.Listener): CoopRelaySocket =
        connect("$relayUrl/room/$room", listener)

    override fun openLobby(relayUrl: String, listener: CoopRelaySocket.Listener): CoopRelaySocket =
        connect("$relayUrl/lobby", listener)

    private fun connect(url: String, listener: CoopRelaySocket.Listener): CoopRelaySocket {
        val ended = AtomicBoolean(false)
        // OkHttp may report onClosing, onClosed and onFailure for one socket; only the first to
        // swap the flag reports, so onClosing(1000) then onClosed(1000) gives one onClosed(1000).
        fun end(code: Int) { if (ended.compareAndSet(false, true)) listener.onClosed(code) }
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.onMessage(bytes.toByteArray())
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with the same code to finish the handshake, and reports
                // without waiting for onClosed.
                webSocket.close(code, null)
                end(code)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(code)
            // A failure carries no close code, so it reports 1006.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(1006)
        })
        return object : CoopRelaySocket {
            override fun send(bytes: ByteArray): Boolean = ws.send(bytes.toByteString())
            // close returns false once a shutdown is underway or done; cancel then drops the
            // socket at once.
            override fun close() { if (!ws.close(1000, null)) ws.cancel() }
        }
    }

    private companion object {
        /**
         * Shared by connectors built without a client; the 20-second pings keep idle sockets open
         * and expose dead ones.
         */
        val shared: OkHttpClient by lazy {
            OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
        }
    }
}
