/*
 * Supplies the JVM side of the co-op crypto operations: random bytes come from one shared
 * SecureRandom, public keys and Diffie-Hellman are passed to CoopKeys, and sealing and opening
 * build a new AES-GCM Cipher on each call.
 */
package com.garromex.app.companion.coop

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** JVM companion implementation of the shared co-op cipher and key-agreement operations. */
object JvmCoopCrypto : CoopCrypto {
    private val random = SecureRandom()

    override fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    override fun publicKey(secret: ByteArray): ByteArray = CoopKeys.publicKey(secret)

    override fun dh(
        secret: ByteArray,
        peerPublic: ByteArray,
    ): ByteArray? = CoopKeys.dh(secret, peerPublic)

    override fun seal(
        key: ByteArray,
        nonce: ByteArray,
        associated: ByteArray,
        plain: ByteArray,
    ): ByteArray = cipher(Cipher.ENCRYPT_MODE, key, nonce, associated).doFinal(plain)

    override fun open(
        key: ByteArray,
        nonce: ByteArray,
        associated: ByteArray,
        sealed: ByteArray,
    ): ByteArray? =
        try {
            cipher(Cipher.DECRYPT_MODE, key, nonce, associated).doFinal(sealed)
        } catch (_: GeneralSecurityException) {
            // A tag mismatch, changed associated data or a bad key or nonce returns null, while
            // seal lets the same errors throw.
            null
        }

    private fun cipher(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        associated: ByteArray,
    ): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The tag is 128 bits. The key must be 16, 24 or 32 bytes, or init throws.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The associated data must be added before doFinal. It is authenticated but not
            // encrypted.
            updateAAD(associated)
        }
}
