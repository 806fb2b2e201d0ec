package com.garromex.app.companion.coop

import okio.Buffer
import okio.ByteString.Companion.toByteString

/**
 * Noise_IK_25519_AESGCM_SHA256 handshake. The initiator knows the responder's
 * static X25519 public key in advance and sends its own static, sealed, in
 * the first message; the responder learns it from there. The initiator writes
 * message one, the responder answers with message two, and [split] then yields
 * the transport ciphers.
 */
class CoopNoise private constructor(
    private val crypto: CoopCrypto,
    private val initiator: Boolean,
    private val s: ByteArray,
    private val sPub: ByteArray,
    private var rs: ByteArray?,
    prologue: ByteArray,
    private val fixedEphemeral: ByteArray?,
) {
    private var ck = ByteArray(HASHLEN)
    private var h = ByteArray(HASHLEN)
    private var k: ByteArray? = null
    private var nonce = 0L
    private var ePub: ByteArray? = null
    private var e: ByteArray? = null
    private var re: ByteArray? = null
    private var step = 0
    private var failed = false
    private var splitDone = false

    init {
        // Protocol name padded to the hash length, or hashed if longer.
        val name = PROTOCOL.encodeToByteArray()
        // The 28-byte protocol name fits, so it is zero-padded to 32 bytes; only names over 32
        // bytes are hashed.
        h = if (name.size <= HASHLEN) name.copyOf(HASHLEN) else sha256(name)
        ck = h.copyOf()
        // The prologue must match on both sides, or the transcripts diverge and the first decrypt
        // fails.
        mixHash(prologue)
        // IK pre-message: the responder's static key.
        mixHash(if (initiator) rs!! else sPub)
    }

    /** The remote static public key; on the responder, null until the first message is read. */
    val remoteStatic: ByteArray?
        get() = rs?.copyOf()

    fun isDone(): Boolean = step == 2 && !failed

    /** The finished transcript hash. */
    val handshakeHash: ByteArray
        get() {
            check(isDone()) { "handshake not finished" }
            return h.copyOf()
        }

    /** Writes this side's handshake message: the initiator's first, the responder's second. */
    fun writeMessage(payload: ByteArray): ByteArray {
        check(!failed) { "handshake failed" }
        // The initiator writes at step 0 and the responder at step 1; each successful write or
        // read advances step, so both sides end at 2.
        check(if (initiator) step == 0 else step == 1) { "not this side's turn" }
        val out = Buffer()
        genEphemeral()
        out.write(ePub!!)
        mixHash(ePub!!)
        if (initiator) {
            // es, then the static sealed under the key it yields (48 bytes: 32 plus tag), then ss,
            // in the same order the responder's read mixes them.
            mixKey(dhOrThrow(e!!, rs!!))
            out.write(encryptAndHash(sPub))
            mixKey(dhOrThrow(s, rs!!))
        } else {
            // ee then se, matching the initiator's dh(e, re) then dh(s, re).
            mixKey(dhOrThrow(e!!, re!!))
            mixKey(dhOrThrow(e!!, rs!!))
        }
        out.write(encryptAndHash(payload))
        step++
        return out.readByteArray()
    }

    /** The other side's message, decrypted; null on any failure, forever after. */
    fun readMessage(message: ByteArray): ByteArray? {
        check(if (initiator) step == 1 else step == 0) { "not this side's turn" }
        if (failed) return null
        // A failed read leaves h, ck and rs partly updated, so the handshake cannot be retried and
        // failed stays set.
        val opened = read(message) ?: run {
            failed = true
            return null
        }
        step++
        return opened
    }

    private fun read(m: ByteArray): ByteArray? {
        // Ephemeral + sealed payload; the responder also reads the sealed static.
        val head = if (initiator) HASHLEN + TAG else HASHLEN + HASHLEN + TAG + TAG
        if (m.size < head) return null
        re = m.copyOfRange(0, 32).also { mixHash(it) }
        var off = 32
        if (initiator) {
            mixKey(crypto.dh(e!!, re!!) ?: return null)
            mixKey(crypto.dh(s, re!!) ?: return null)
        } else {
            mixKey(crypto.dh(s, re!!) ?: return null)
            rs = decryptAndHash(m.copyOfRange(off, off + 32 + 16)) ?: return null
            off += 32 + 16
            mixKey(crypto.dh(s, rs!!) ?: return null)
        }
        // The rest is the payload; once a key is set, even an empty payload carries a 16-byte tag.
        return decryptAndHash(m.copyOfRange(off, m.size))
    }

    /**
     * The two transport ciphers, this side's sending cipher first. Available
     * once per finished handshake.
     */
    fun split(): Pair<CoopCipher, CoopCipher> {
        check(isDone() && !splitDone) { "split needs a finished handshake, once" }
        splitDone = true
        // With empty input, both transport keys derive from the final chaining key alone.
        val (k1, k2) = hkdf(ck, ByteArray(0))
        // k1 carries initiator-to-responder traffic, so one side's sending cipher pairs with the
        // other's receiving one.
        return if (initiator) CoopCipher(crypto, k1) to CoopCipher(crypto, k2)
        else CoopCipher(crypto, k2) to CoopCipher(crypto, k1)
    }

    private fun genEphemeral() {
        e = fixedEphemeral?.copyOf() ?: crypto.randomBytes(32)
            ?: error("co-op randomness unavailable")
        ePub = crypto.publicKey(e!!) ?: error("invalid ephemeral key")
    }

    private fun dhOrThrow(secret: ByteArray, pub: ByteArray): ByteArray =
        crypto.dh(secret, pub) ?: error("low-order public key")

    private fun mixHash(data: ByteArray) {
        h = sha256(h + data)
    }

    private fun mixKey(input: ByteArray) {
        val (ck2, k2) = hkdf(ck, input)
        ck = ck2
        k = k2
        // Every new key starts its nonce count at 0.
        nonce = 0
    }

    private fun encryptAndHash(plain: ByteArray): ByteArray {
        val k0 = k
        val out = if (k0 == null) plain else {
            // The transcript hash is the associated data, binding each ciphertext to everything
            // mixed before it.
            val sealed = crypto.seal(k0, noiseNonce(nonce), h, plain)
                ?: error("co-op encryption failed")
            nonce += 1
            sealed
        }
        mixHash(out)
        return out
    }

    private fun decryptAndHash(sealed: ByteArray): ByteArray? {
        val k0 = k
        val plain = if (k0 == null) sealed else {
            val opened = crypto.open(k0, noiseNonce(nonce), h, sealed) ?: return null
            nonce += 1
            opened
        }
        // The ciphertext, not the plaintext, is hashed, so writer and reader mix identical bytes.
        mixHash(sealed)
        return plain
    }

    companion object {
        private const val HASHLEN = 32
        const val PROTOCOL = "Noise_IK_25519_AESGCM_SHA256"
        private const val TAG = 16

        /**
         * The initiator's side. `ephemeral` fixes the ephemeral secret; when
         * null, CoopCrypto draws random bytes.
         */
        fun initiator(
            crypto: CoopCrypto,
            staticSecret: ByteArray,
            remoteStatic: ByteArray,
            prologue: ByteArray,
            ephemeral: ByteArray? = null,
        ): CoopNoise {
            require(remoteStatic.size == HASHLEN) { "remote static: $HASHLEN bytes" }
            val sPub = checkNotNull(crypto.publicKey(staticSecret))
            return CoopNoise(crypto, true, staticSecret, sPub, remoteStatic.copyOf(), prologue, ephemeral)
        }

        /** The responder's side: it learns the initiator's static from message one. */
        fun responder(
            crypto: CoopCrypto,
            staticSecret: ByteArray,
            prologue: ByteArray,
            ephemeral: ByteArray? = null,
        ): CoopNoise {
            val sPub = checkNotNull(crypto.publicKey(staticSecret))
            return CoopNoise(crypto, false, staticSecret, sPub, null, prologue, ephemeral)
        }

        private fun sha256(data: ByteArray): ByteArray = data.toByteString().sha256().toByteArray()

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            data.toByteString().hmacSha256(key.toByteString()).toByteArray()

        // Noise's HKDF: two outputs, both keyed off the chaining key.
        private fun hkdf(chainingKey: ByteArray, input: ByteArray): Pair<ByteArray, ByteArray> {
            val temp = hmac(chainingKey, input)
            val out1 = hmac(temp, byteArrayOf(0x01))
            val out2 = hmac(temp, out1 + byteArrayOf(0x02))
            return out1 to out2
        }
    }
}
