/*
 * Turns a peer, an optional invite secret and up to four addresses into a prefixed base32 ticket
 * string, and parses such a string back. encode packs the fields in a fixed order into an okio
 * Buffer and base32s the result. decode runs parse, which walks a byte cursor, checks the
 * remaining length before every read and returns null on anything out of shape; decode also maps
 * runtime exceptions to null. The private base32 and unbase32 helpers do the bit packing for these
 * two paths.
 */
package com.garromex.app.companion.coop

import okio.Buffer

/**
 * A co-op ticket: "pdco" + unpadded lowercase base32 (RFC 4648 alphabet) of a versioned
 * binary body carrying the peer, an optional one-time invite secret and up to four
 * direct addresses.
 */
class CoopTicket internal constructor(
    val peer: CoopPeerId,
    val inviteSecret: ByteArray?,
    val addresses: List<CoopAddress>,)
{
    init {
        // Any other secret length would shift every later field in the wire form, so construction
        // rejects it.
        require(inviteSecret == null || inviteSecret.size == SECRET_SIZE) { "invite secret: $SECRET_SIZE bytes" }
    }

    /** The wire form: "pdco" + base32(1 | peer[32] | flags | [secret[16]] | n | {family | ip | port be16}*). */
    fun encode(): String {
        // The count must fit one byte, and parse rejects more than four, so encode refuses to
        // produce a ticket its own decoder would refuse.
        require(addresses.size <= MAX_ADDRESSES) { "at most $MAX_ADDRESSES addresses" }
        val body = Buffer().apply {
            writeByte(VERSION)
            write(peer.bytes())
            writeByte(if (inviteSecret != null) 1 else 0)
            inviteSecret?.let { write(it) }
            writeByte(addresses.size)
            for (a in addresses) {
                // The family tag comes only from the ip length: 4 bytes gives 4, anything else
                // gives 6, which parse reads as a 16-byte address.
                writeByte(if (a.ip.size == 4) 4 else 6)
                write(a.ip)
                // writeShort writes the low 16 bits of the port big-endian; parse rejects port 0.
                writeShort(a.port)
            }
        }.readByteArray()
        // A peer-only body is 1+32+1+1 = 35 bytes = 280 bits, exactly 56 base32 characters, so the
        // ticket is 60 characters long.
        return PREFIX + base32(body)
    }

    companion object {
        /** A ticket carrying only the peer: no invite secret, no addresses. */
        fun peerOnly(peer: CoopPeerId): String
            = CoopTicket(peer, inviteSecret = null, addresses = emptyList()).encode()
        const val PREFIX = "pdco"
        private const val VERSION = 1
        private const val MAX_ADDRESSES = 4
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
        /** Length of the one-time invite secret. */
        private const val SECRET_SIZE = 16

        /** Parse a ticket; null on any malformation. Never throws. */
        fun decode(s: String): CoopTicket? = try {
            // Any RuntimeException raised while parsing, including the constructor's secret check,
            // becomes null.
            parse(s)
        } catch (e: RuntimeException) {
            null
        }

        private fun parse(s: String): CoopTicket? {
            // The prefix check is case-sensitive, and unbase32 only accepts lowercase characters.
            if (!s.startsWith(PREFIX)) return null
            val bytes = unbase32(s.substring(PREFIX.length)) ?: return null
            var pos = 0
            // left() reads the current pos, so every check sees only the bytes not yet consumed.
            fun left() = bytes.size - pos
            // The pos++ only runs after left() >= 1 succeeds, because of short-circuit evaluation.
            if (left() < 1 || bytes[pos++].toInt() != VERSION) return null
            if (left() < 32) return null
            val peer = CoopPeerId.of(bytes.copyOfRange(pos, pos + 32))
            pos += 32
            if (left() < 1) return null
            val flags = bytes[pos++].toInt() and 0xFF
                // Only bit 0, meaning the secret is present, is defined.
                if (flags and 0xFE != 0) return null // reserved bits must be zero
            val secret = if (flags and 1 != 0) {
                if (left() < SECRET_SIZE) return null
                bytes.copyOfRange(pos, pos + SECRET_SIZE).also { pos += SECRET_SIZE }
            } else null
            if (left() < 1) return null
            // Masking reads the count as unsigned, so bytes 0x80 to 0xFF become 128 to 255 and are
            // rejected, not read as negative.
            val n = bytes[pos++].toInt() and 0xFF
                if (n > MAX_ADDRESSES) return null
            val addresses = ArrayList<CoopAddress>(n)
            repeat(n) {
                if (left() < 1) return null
                // Family byte 4 means a 4-byte address and 6 means a 16-byte address.
                val len = when (bytes[pos++].toInt()) {
                    4 -> 4
                    6 -> 16
                    else -> return null
                }
                // This needs room for the ip bytes plus two port bytes.
                if (left() < len + 2) return null
                val ip = bytes.copyOfRange(pos, pos + len)
                pos += len
                // Big-endian: bytes 0x1F 0x90 give 8080.
                val port = ((bytes[pos].toInt() and 0xFF) shl 8) or
                    (bytes[pos + 1].toInt() and 0xFF)
                pos += 2
                if (port == 0) return null
                addresses.add(CoopAddress(ip, port))
            }
            if (left() != 0) return null // trailing garbage fails closed
            return CoopTicket(peer, secret, addresses)
        }

        /**
         * Example: the single byte 0xFF emits (255 shr 3) and 31 = 31, which is '7', leaving 3
         * bits of value 7; the tail emits (7 shl 2) and 31 = 28, which is '4', giving "74".
         */
        private fun base32(data: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (byte in data) {
                buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    out.append(ALPHABET[(buffer shr (bits - 5)) and 0x1F])
                    bits -= 5
                }
                // Masking keeps only the unemitted bits, so the Int never grows past 12 bits.
                buffer = buffer and ((1 shl bits) - 1)
            }
            // Leftover bits are padded with zeros on the right to fill a final character.
            if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
            return out.toString()
        }

        /**
         * Reverses base32. "74" gives 31 and then 28, so the buffer is 1020 in 10 bits; it writes
         * (1020 shr 2) and 0xFF = 255 and leaves 2 zero bits.
         */
        private fun unbase32(s: String): ByteArray? {
            val out = Buffer()
            var buffer = 0
            var bits = 0
            for (c in s) {
                val v = ALPHABET.indexOf(c)
                if (v < 0) return null
                buffer = (buffer shl 5) or v
                bits += 5
                // A plain if is enough, because fewer than 8 bits plus 5 makes at most 12 bits,
                // which is at most one byte per character.
                if (bits >= 8) {
                    out.writeByte((buffer shr (bits - 8)) and 0xFF)
                    bits -= 8
                    buffer = buffer and ((1 shl bits) - 1)
                }
            }
            // A leftover character or nonzero pad bits is rejected, so each byte string has
            // exactly one accepted spelling.
            if (bits >= 5 || buffer != 0) return null // stray bits: non-canonical encoding
            return out.readByteArray()
        }
    }
}
