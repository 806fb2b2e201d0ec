package com.garromex.app.companion.coop.x25519

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

/** X25519 (RFC 7748) on the platform's "XDH" provider; keys are 32 raw little-endian bytes. */
object X25519 {
    private const val SIZE = 32
    private val BASE_POINT = ByteArray(SIZE).also { it[0] = 9 }

    /** Writes the public key of [k] (at [kOff]) into [r] at [rOff]. */
    fun generatePublicKey(k: ByteArray, kOff: Int, r: ByteArray, rOff: Int) {
        check(calculateAgreement(k, kOff, BASE_POINT, 0, r, rOff)) { "x25519 public key" }
    }

    /** Writes X25519([k], [u]) into [r]; false when the result is all zeros or a key is refused. */
    fun calculateAgreement(k: ByteArray, kOff: Int, u: ByteArray, uOff: Int, r: ByteArray, rOff: Int): Boolean =
        try {
            val keys = KeyFactory.getInstance("XDH")
            val secret = keys.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, k.copyOfRange(kOff, kOff + SIZE)))
            // The u-coordinate is little-endian with its top bit masked (RFC 7748, 5).
            val le = u.copyOfRange(uOff, uOff + SIZE).also { it[SIZE - 1] = (it[SIZE - 1].toInt() and 0x7f).toByte() }
            val public = keys.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, le.reversedArray())))
            val shared = KeyAgreement.getInstance("XDH").run {
                init(secret)
                doPhase(public, true)
                generateSecret()
            }
            shared.copyInto(r, rOff)
            shared.any { it.toInt() != 0 }
        } catch (_: GeneralSecurityException) {
            false
        }
}
