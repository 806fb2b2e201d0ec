/*
 * Holds the hello message peers exchange and converts it to and from a big-endian byte layout:
 * protocol, length-prefixed version, 20 raw SHA-1 bytes, trainer and secret ids, 8 name bytes, a
 * female flag and a length-prefixed ticket. The constructor checks every text field before encode
 * runs. Decode returns null for any layout that is too short, out of range or has trailing bytes.
 */
package com.garromex.app.companion.coop

import okio.Buffer

class CoopHello(
    val protocol: Int,
    val appVersion: String,
    val romSha1: String,
    val save: CoopSaveId,
    val female: Boolean,
    val ticket: String?
) {
    init {
        // The range is checked because encode writes protocol in two bytes.
        require(protocol in 0..UShort.MAX_VALUE.toInt()) { "protocol out of range" }
        require(VERSION.matches(appVersion)) { "bad app version" }
        require(SHA1.matches(romSha1)) { "bad ROM SHA-1" }
        require(ticket == null || CoopInvite.isTicket(ticket)) { "bad ticket" }
    }

    fun encode(): ByteArray {
        val version = appVersion.encodeToByteArray()
        val ticketBytes = ticket?.encodeToByteArray() ?: ByteArray(0)
        val payload = Buffer()
        fun u16(value: Int) {
            payload.writeByte((value ushr 8) and 0xff)
            payload.writeByte(value and 0xff)
        }
        u16(protocol)
        // VERSION allows at most 32 ASCII characters, so the length fits in one byte.
        payload.writeByte(version.size)
        payload.write(version)
        repeat(20) {
            val offset = it * 2
            // Each pair of hex digits becomes one byte, e.g. "a3" gives 0xa3, and 40 digits give
            // 20 bytes.
            payload.writeByte(romSha1.substring(offset, offset + 2).toInt(16))
        }
        u16(save.trainerId)
        u16(save.secretId)
        payload.write(save.name)
        payload.writeByte(if (female) 1 else 0)
        u16(ticketBytes.size)
        payload.write(ticketBytes)
        return payload.readByteArray()
    }

    companion object {
        private const val FIXED = 38
        private const val MAX_TICKET = 2048
        private val VERSION = Regex("^[0-9A-Za-z.+-]{1,32}$")
        private val SHA1 = Regex("^[0-9a-f]{40}$")

        fun decode(b: ByteArray): CoopHello? {
            var pos = 0
            fun has(n: Int) = b.size - pos >= n
            fun u8(): Int = (b[pos++].toInt() and 0xff)
            fun u16(): Int = (u8() shl 8) or u8()
            fun ascii(n: Int): String {
                val s = buildString { repeat(n) { append((b[pos + it].toInt() and 0xff).toChar()) } }
                pos += n
                return s
            }
            // Protocol and the version-length byte must be present before anything else is read.
            if (!has(2 + 1)) return null
            val protocol = u16()
            val vlen = u8()
            // Beyond the version, 35 bytes are required: 20 for the SHA-1, 4 for the ids, 8 for
            // the name, 1 for the flag and 2 for the ticket length.
            if (vlen !in 1..32 || !has(vlen + 20 + 2 + 2 + 8 + 1 + 2)) return null
            val version = ascii(vlen)
            if (!version.matches(VERSION)) return null
            val sha1 = b.copyOfRange(pos, pos + 20).toHex()
            pos += 20
            val trainerId = u16()
            val secretId = u16()
            val name = b.copyOfRange(pos, pos + 8)
            pos += 8
            val female = when (u8()) {
                0 -> false
                1 -> true
                else -> return null
            }
            val ticketLength = u16()
            // The ticket must use exactly the remaining bytes. For example, 10 bytes left with
            // ticketLength 8 returns null.
            if (ticketLength > MAX_TICKET || b.size - pos != ticketLength) return null
            // Length zero means no ticket, which matches encode writing a null ticket as length 0.
            val ticket = if (ticketLength == 0) null else ascii(ticketLength)
            if (ticket != null && !CoopInvite.isTicket(ticket)) return null
            return CoopHello(protocol, version, sha1, CoopSaveId(trainerId, secretId, name), female, ticket)
        }
    }
}
