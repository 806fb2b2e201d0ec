package com.garromex.app.companion.coop

import okio.ByteString.Companion.toByteString

class CoopRooms(private val crypto: CoopCrypto) {

    /** Room id derived from [secret] alone, used for the invite room. */
    fun invite(secret: ByteArray): String = roomHex(secret, INVITE_DATA)

    /**
     * Room id for two players, or null when the peer's key yields no
     * Diffie-Hellman result. The two peer ids are put in sorted order so
     * both sides derive the same room.
     */
    fun pair(secret: ByteArray, own: CoopPeerId, partner: CoopPeerId): String? {
        val key = crypto.dh(secret, partner.bytes()) ?: return null
        // Sorting by value gives both sides the same data order, so each derives the same room
        // from the shared key. Equal values keep own first, which gives the same bytes either way.
        val (lo, hi) = if (own.hex <= partner.hex) own to partner else partner to own
        // A separate label from the invite keeps pair rooms apart from invite rooms. The 16-byte
        // truncation gives a 32-character hex id.
        return roomHex(key, PAIR_DATA +
            lo.bytes() +
            hi.bytes())
    }

    /** First 16 bytes of HMAC-SHA256 over [data] keyed with [key], as hex. */
    private fun roomHex(key: ByteArray, data: ByteArray): String =
        data.toByteString().hmacSha256(key.toByteString())
            .substring(0, 16).hex()

    private companion object {
        val INVITE_DATA = "garromex coop invite".encodeToByteArray()
        val PAIR_DATA = "garromex coop pair".encodeToByteArray()
    }
}
