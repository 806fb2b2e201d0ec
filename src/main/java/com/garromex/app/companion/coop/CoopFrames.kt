package com.garromex.app.companion.coop

import java.io.IOException
import okio.BufferedSink
import okio.BufferedSource

/**
 * Wire framing for co-op streams: `[len: u32 BE][body]`.
 */
object CoopFrames {
    const val CLOSE = 2
    const val CLOSED = 0
    const val DATA = 0
    const val ERROR = 6
    const val NOT_ALLOWED = 4
    const val PEER_JOINED = 16
    const val PEER_LEFT = 17
    const val PING = 1
    const val VERSION = 3

    const val TIMEOUT = 1
    const val DENIED = 2
    const val OVERFLOW = 5
    const val DUPLICATE = 8
    const val PENDING_EXPIRED = 7

    /** Largest single app frame. */
    const val MAX_APP_FRAME = 64 * 1024
    /** Largest frame accepted on a TCP-LAN stream. */
    const val MAX_TCP_FRAME = 70000

    /** Kind byte that marks a relay-path data frame. */
    const val RELAY_DATA = 0x01

    /** Prepends the [RELAY_DATA] kind byte to an app frame. */
    fun relayData(bytes: ByteArray): ByteArray = byteArrayOf(RELAY_DATA.toByte()) + bytes

    /** Reject an impossible length before allocating anything for it. */
    fun writeTcp(out: BufferedSink, bytes: ByteArray) {
        require(bytes.size <= MAX_TCP_FRAME) { "frame too large" }
        // writeInt is four bytes big-endian, matching the length header; flush sends each frame at
        // once.
        out.writeInt(bytes.size).write(bytes).flush()
    }

    fun readTcp(input: BufferedSource): ByteArray {
        val size = input.readInt()
        // readInt is signed, so a header of 2^31 or more arrives negative and fails this range;
        // checking first avoids allocating for a bogus length.
        if (size !in 0..MAX_TCP_FRAME) throw IOException("frame length $size")
        return input.readByteArray(size.toLong())
    }
}
