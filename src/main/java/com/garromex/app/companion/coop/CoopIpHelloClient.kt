/*
 * Asks a host over TCP for an invite: connects, sends the shared greeting, reads until the peer
 * closes, 4096 bytes arrive or time runs out, then hands the text to CoopInvite.parse; any
 * exception gives null.
 */
package com.garromex.app.companion.coop

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object CoopIpHelloClient {

    fun fetch(host: String, port: Int, timeoutMs: Int = 5000): String? = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getByName(host), port), timeoutMs)
            // Each read gets the milliseconds left as its timeout; a read that times out throws,
            // so fetch returns null instead of parsing a partial reply.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val out = socket.getOutputStream()
            out.write(CoopManualInvite.greeting)
            out.flush()
            val captured = ByteArrayOutputStream()
            val buf = ByteArray(512)
            val cap = 4096
            val input = socket.getInputStream()
            while (captured.size() < cap) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000L
                if (remaining <= 0L) break
                socket.soTimeout = remaining.toInt()
                val n = input.read(buf, 0, minOf(buf.size, cap - captured.size()))
                if (n < 0) break
                captured.write(buf, 0, n)
            }
            CoopInvite.parse(captured.toString(Charsets.UTF_8))
        }
    } catch (e: Exception) {
        null
    }
}
