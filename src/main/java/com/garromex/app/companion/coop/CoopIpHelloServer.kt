/*
 * Answers invite requests on a local TCP port: start binds once and runs a daemon thread that
 * serves clients one at a time, serve checks the request against the shared greeting and writes
 * the current link line, and stop closes the socket, ending the accept loop.
 */
package com.garromex.app.companion.coop

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

class CoopIpHelloServer(
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val link: () -> String?,
) {

    @Volatile private var server: ServerSocket? = null

    private var lastAnswerNanos = 0L

    private var answered = false

    @Synchronized
    fun start(): Int {
        // A second start while running returns the existing port instead of binding again.
        server?.let { return it.localPort }
        val bound = try {
            // Tries a fixed port first and falls back to any free port, so callers must use the
            // returned port.
            ServerSocket(47321)
        } catch (e: IOException) {
            ServerSocket(0)
        }
        server = bound
        Thread({ loop(bound) }, "garromex-coop-ip").apply {
            isDaemon = true
            start()
        }
        return bound.localPort
    }

    @Synchronized
    fun stop() {
        server?.let { runCatching { it.close() } }
        server = null
    }

    private fun loop(s: ServerSocket) {
        while (!s.isClosed) {
            val client = try {
                s.accept()
            } catch (e: IOException) {
                return
            }
            try {
                serve(client)
            } catch (_: Exception) {
            } finally {
                runCatching { client.close() }
            }
        }
    }

    private fun serve(c: Socket) {
        val deadline = System.nanoTime() + READ_MS * 1_000_000L
        val input = c.getInputStream()
        val frame = ByteArrayOutputStream()
        // Reads byte by byte and stops at a newline or 16 bytes, so the request frame never grows
        // beyond that.
        while (frame.size() < 16) {
            val remaining = (deadline - System.nanoTime()) / 1_000_000L
            if (remaining <= 0L) return
            c.soTimeout = remaining.toInt()
            val b = try {
                input.read()
            } catch (_: SocketTimeoutException) {
                return
            }
            if (b < 0) return
            frame.write(b)
            if (b == '\n'.code) break
        }
        if (!frame.toByteArray().contentEquals(CoopManualInvite.greeting)) return
        // Example: after an answer at 1.0 s, a request at 1.3 s gets no reply and one at 1.6 s
        // does.
        val now = nanoTime()
        // Answer at most once per MIN_GAP_NANOS.
        if (answered && now - lastAnswerNanos < MIN_GAP_NANOS) return
        val line = link() ?: return
        val out = c.getOutputStream()
        out.write("$line\n".toByteArray(Charsets.UTF_8))
        out.flush()
        answered = true
        lastAnswerNanos = now
    }

    private companion object {
        const val READ_MS = 3000L

        const val MIN_GAP_NANOS = 500_000_000L
    }
}
