package com.garromex.app.companion.coop

internal val EMPTY = ByteArray(0)

// A negative counter means the nonce space is used up; fail rather than reuse.
internal fun noiseNonce(counter: Long): ByteArray {
    // Layout is 4 zero bytes, then the counter big-endian; counter 1 ends in 0x01.
    check(counter >= 0) { "cipher exhausted" }
    return ByteArray(12).also { n ->
        for (i in 0 until 8) n[4 + i] = (counter ushr (56 - 8 * i)).toByte()
    }
}
