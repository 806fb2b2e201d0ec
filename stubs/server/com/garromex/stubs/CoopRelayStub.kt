/*
 * Stand-in for the co-op relay (the server a user names in the Link Partner settings,
 * prefs.coopRelayUrl), for tests on this machine. A WebSocket server on 127.0.0.1 with an
 * ephemeral port (the JDK's HttpServer cannot hand over a connection for a WebSocket, so it is
 * a plain ServerSocket with the RFC 6455 handshake and framing). It keeps everything in memory:
 *  - `/room/<id>`: at most two sockets a room; a third is closed with 4409. When the second
 *    joins, both get [16] (peer joined); when one leaves, the other gets [17] (peer left).
 *    Data messages (first byte 1) are passed to the other socket unchanged.
 *  - `/lobby`: host (0x20) gets a room code (0x30) kept while that socket is open, unhost (0x21)
 *    drops it, find (0x22) answers the room's invite (0x31) or error 0x3f not found, list (0x23)
 *    answers the listed rooms of that game (0x32).
 */
package com.garromex.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class CoopRelayStub : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** `http://127.0.0.1:<port>`, what a test stores as the relay address. */
    val url: String get() = "http://127.0.0.1:${server.localPort}"

    /** Rooms by id, each with its sockets (at most two). */
    private val rooms = HashMap<String, MutableList<Peer>>()
    private class Hosted(val owner: Peer, val listed: Boolean, val invite: String, val game: String, val name: String, val at: Long)
    private val hosted = ConcurrentHashMap<String, Hosted>()

    /** Every room id a socket joined, in order, for tests to read. */
    val roomsJoined = CopyOnWriteArrayList<String>()

    private val acceptor = Thread({
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: IOException) { break }
            Thread({ serve(s) }, "coop-relay-peer").apply { isDaemon = true }.start()
        }
    }, "coop-relay").apply { isDaemon = true; start() }

    private inner class Peer(val socket: Socket) {
        private val out: OutputStream = socket.getOutputStream()
        fun send(bytes: ByteArray) = frame(0x2, bytes)
        fun close(code: Int) {
            frame(0x8, byteArrayOf((code shr 8).toByte(), code.toByte()))
            runCatching { socket.close() }
        }
        fun frame(opcode: Int, payload: ByteArray) = synchronized(this) {
            try {
                out.write(0x80 or opcode)
                when {
                    payload.size < 126 -> out.write(payload.size)
                    payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
                    else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
                }
                out.write(payload)
                out.flush()
            } catch (_: IOException) {}
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val path = head.firstOrNull()?.split(' ')?.getOrNull(1).orEmpty()
        val key = head.firstNotNullOfOrNull { line ->
            line.split(':', limit = 2).takeIf { it.size == 2 && it[0].trim().equals("Sec-WebSocket-Key", true) }?.get(1)?.trim()
        }
        if (key == null || !(path == "/lobby" || path.startsWith("/room/"))) {
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            socket.close()
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        val peer = Peer(socket)
        val room = path.removePrefix("/room/").takeIf { path.startsWith("/room/") }
        if (room != null && !join(room, peer)) return
        try {
            while (true) {
                val (opcode, payload) = readMessage(input) ?: break
                when (opcode) {
                    0x8 -> { peer.frame(0x8, payload.copyOf(minOf(2, payload.size))); break }
                    0x9 -> peer.frame(0xA, payload)
                    0x1, 0x2 -> if (room != null) relay(room, peer, payload) else lobby(peer, payload)
                }
            }
        } catch (_: IOException) {
        } finally {
            runCatching { socket.close() }
            if (room != null) leave(room, peer) else hosted.values.removeIf { it.owner === peer }
        }
    }

    private fun join(room: String, peer: Peer): Boolean {
        val other = synchronized(rooms) {
            val list = rooms.getOrPut(room) { ArrayList() }
            if (list.size >= 2) { peer.close(4409); return false }
            list.add(peer)
            roomsJoined.add(room)
            list.firstOrNull { it !== peer }
        }
        if (other != null) {
            other.send(byteArrayOf(16))
            peer.send(byteArrayOf(16))
        }
        return true
    }

    private fun leave(room: String, peer: Peer) {
        val rest = synchronized(rooms) {
            val list = rooms[room] ?: return
            list.remove(peer)
            if (list.isEmpty()) rooms.remove(room)
            list.toList()
        }
        rest.forEach { it.send(byteArrayOf(17)) }
    }

    private fun relay(room: String, from: Peer, bytes: ByteArray) {
        if (bytes.isEmpty() || bytes[0].toInt() != 1) return
        val to = synchronized(rooms) { rooms[room]?.firstOrNull { it !== from } } ?: return
        to.send(bytes)
    }

    private fun lobby(peer: Peer, bytes: ByteArray) {
        var pos = 1
        fun string(): String {
            val n = bytes[pos++].toInt() and 0xff
            return bytes.decodeToString(pos, pos + n).also { pos += n }
        }
        val answer = try {
            when (bytes[0].toInt()) {
                0x20 -> {
                    val listed = bytes[pos++].toInt() != 0
                    val h = Hosted(peer, listed, string(), string(), string(), System.currentTimeMillis())
                    hosted.values.removeIf { it.owner === peer }
                    val code = String(CharArray(6) { ALPHABET[Random.nextInt(ALPHABET.length)] })
                    hosted[code] = h
                    byteArrayOf(0x30) + str(code)
                }
                0x21 -> { hosted.values.removeIf { it.owner === peer }; null }
                0x22 -> hosted[string()]?.let { byteArrayOf(0x31) + str(it.invite) } ?: byteArrayOf(0x3f, 0x22, 1)
                0x23 -> {
                    val game = string()
                    val list = hosted.entries.filter { it.value.listed && it.value.game == game }.take(255)
                    val out = ByteArrayOutputStream().apply { write(0x32); write(list.size) }
                    for ((code, h) in list) {
                        val minutes = ((System.currentTimeMillis() - h.at) / 60_000).toInt().coerceAtMost(65535)
                        out.write(str(code)); out.write(str(h.name)); out.write(minutes shr 8); out.write(minutes and 0xff)
                    }
                    out.toByteArray()
                }
                else -> byteArrayOf(0x3f, bytes[0], 2)
            }
        } catch (_: IndexOutOfBoundsException) {
            byteArrayOf(0x3f, bytes[0], 2)
        }
        answer?.let(peer::send)
    }

    private fun str(s: String): ByteArray = s.encodeToByteArray().let { byteArrayOf(it.size.toByte()) + it }

    private fun readLine(input: DataInputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return line.toString(Charsets.UTF_8.name()).trimEnd('\r')
            line.write(b)
        }
    }

    /** One whole message (continuations joined), its opcode and unmasked payload; null at the end. */
    private fun readMessage(input: DataInputStream): Pair<Int, ByteArray>? {
        val body = ByteArrayOutputStream()
        var first = -1
        while (true) {
            val b0 = input.read()
            if (b0 < 0) return null
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also(input::readFully) else null
            val payload = ByteArray(len.toInt()).also(input::readFully)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            val opcode = b0 and 0x0f
            if (opcode >= 0x8) return opcode to payload
            if (first < 0) first = opcode
            body.write(payload)
            if (b0 and 0x80 != 0) return first to body.toByteArray()
        }
    }

    override fun close() {
        server.close()
        synchronized(rooms) { rooms.values.flatten().forEach { runCatching { it.socket.close() } } }
        hosted.values.forEach { runCatching { it.owner.socket.close() } }
    }

    private companion object {
        const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
