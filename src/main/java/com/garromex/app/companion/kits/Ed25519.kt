package com.garromex.app.companion.kits

/** Ed25519 signature checks (RFC 8032), done by Bouncy Castle's implementation. */
object Ed25519 {
    /** Whether [signature] is a valid signature of [message] by the 32-byte [publicKey]. */
    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean =
        signature.size == org.bouncycastle.math.ec.rfc8032.Ed25519.SIGNATURE_SIZE &&
            publicKey.size == org.bouncycastle.math.ec.rfc8032.Ed25519.PUBLIC_KEY_SIZE &&
            org.bouncycastle.math.ec.rfc8032.Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size)
}
