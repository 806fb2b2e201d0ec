/*
 * Wraps X25519 from Bouncy Castle to derive public keys and shared secrets from 32-byte keys, and
 * passes room naming to a CoopRooms built on JvmCoopCrypto.
 */
package com.garromex.app.companion.coop

import org.bouncycastle.math.ec.rfc7748.X25519

object CoopKeys {

    private const val KEY = 32

    private val rooms = CoopRooms(JvmCoopCrypto)

    fun publicKey(secret: ByteArray): ByteArray {
        require(secret.size == KEY) { "x25519 secret: $KEY bytes" }
        return ByteArray(KEY).also { X25519.generatePublicKey(secret, 0, it, 0) }
    }

    /**
     * Returns null, not an exception, for wrong key sizes or when the agreement call reports
     * failure.
     */
    fun dh(secret: ByteArray, peerPublic: ByteArray): ByteArray? {
        if (secret.size != KEY || peerPublic.size != KEY) return null
        val shared = ByteArray(KEY)
        return if (X25519.calculateAgreement(secret, 0, peerPublic, 0, shared, 0)) shared else null
    }

    fun inviteRoom(inviteSecret: ByteArray): String = rooms.invite(inviteSecret)

    fun pairRoom(ownSecret: ByteArray, own: CoopPeerId, partner: CoopPeerId): String? =
        rooms.pair(ownSecret, own, partner)
}
