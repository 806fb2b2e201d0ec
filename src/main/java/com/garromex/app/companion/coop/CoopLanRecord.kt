/*
 * Converts between a peer with an optional label and a LAN service record's attributes: "k" holds
 * the peer hex, "u" the label, capped at 200 UTF-8 bytes.
 */
package com.garromex.app.companion.coop

object CoopLanRecord {

    const val SERVICE_TYPE = "_pdcoop._tcp"

    const val NAME_PREFIX = "pdco-"

    private const val MAX_USER_BYTES = 200

    fun nameFor(peer: CoopPeerId): String = NAME_PREFIX + peer.hex.substring(0, 12)

    fun encode(peer: CoopPeerId, label: String?): Map<String, String> {
        val m = linkedMapOf("k" to peer.hex)
        val encoded = (label ?: "").encodeToByteArray()
        // Example: 199 ASCII bytes plus "é" give 201; n starts at 200, a continuation byte, and
        // steps back to 199, dropping "é".
        var n = minOf(encoded.size, MAX_USER_BYTES)
        // Step back so a UTF-8 sequence is not cut in the middle.
        while (n < encoded.size && (encoded[n].toInt() and 0xC0) == 0x80) n--
        if (n != 0) m["u"] = encoded.decodeToString(0, n)
        return m
    }

    fun decode(attributes: Map<String, ByteArray>): Pair<CoopPeerId, String>? {
        val kb = attributes["k"] ?: return null
        // The key must be exactly 64 lowercase hex characters; a missing "u" yields an empty
        // label.
        if (kb.size != 64) return null
        if (kb.any { val c = it.toInt().toChar(); c !in '0'..'9' && c !in 'a'..'f' }) return null
        val ub = attributes["u"]
        if (ub != null && ub.size > MAX_USER_BYTES) return null
        val user = try {
            ub?.decodeToString(throwOnInvalidSequence = true)
        } catch (e: java.nio.charset.CharacterCodingException) {
            return null
        }
        return CoopPeerId(kb.decodeToString()) to (user ?: "")
    }
}
