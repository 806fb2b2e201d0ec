package com.garromex.app.companion.coop

/** The platform crypto primitives the co-op engine needs. */
interface CoopCrypto {
    fun randomBytes(size: Int): ByteArray

    /** Public key for a raw secret. */
    fun publicKey(secret: ByteArray): ByteArray

    /** Raw Diffie-Hellman shared secret. */
    fun dh(secret: ByteArray, peerPublic: ByteArray): ByteArray?

    /** AEAD seal. Null on failure. */
    fun seal(key: ByteArray, nonce: ByteArray, associated: ByteArray, plain: ByteArray): ByteArray?

    /** AEAD open. Null on authentication failure. */
    fun open(key: ByteArray, nonce: ByteArray, associated: ByteArray, sealed: ByteArray): ByteArray?
}
