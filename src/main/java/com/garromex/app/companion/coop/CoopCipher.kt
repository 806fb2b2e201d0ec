package com.garromex.app.companion.coop

/** AEAD with a counter nonce that never wraps and is never used twice. */
class CoopCipher(
    private val crypto: CoopCrypto,
    private val key: ByteArray,
) {
    private var nonce = 0L
    private val lock = Any()

    fun encrypt(plain: ByteArray): ByteArray = synchronized(lock) {
        // After Long.MAX_VALUE messages the increment wraps negative. From then on the cipher
        // refuses to encrypt rather than repeat a nonce.
        if (nonce < 0) throw IllegalStateException("cipher exhausted")
        val sealed = crypto.seal(key, noiseNonce(nonce), EMPTY, plain)
            ?: throw IllegalStateException("co-op encryption failed")
        // The nonce advances only after a successful seal.
        nonce += 1
        sealed
    }

    fun decrypt(sealed: ByteArray): ByteArray? = synchronized(lock) {
        // No success, no advance: a corrupted frame must not cost the next good one a nonce.
        if (nonce < 0) return@synchronized null
        val plain = crypto.open(key, noiseNonce(nonce), EMPTY, sealed) ?: return@synchronized null
        nonce += 1
        plain
    }
}
