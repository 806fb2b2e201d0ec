package com.garromex.app.companion.coop.lock

import com.garromex.app.companion.data.coop.CoopStory

/**
 * The lock's wire messages: one byte of version, then the message's own fields.
 */
object CoopLockWire {
    /** Proposes the lock. */
    const val PROPOSE: Int = 0x0301

    /** The answer to a proposal, yes or no. */
    const val ANSWER: Int = 0x0302

    /** Ends a standing lock. */
    const val OFF: Int = 0x0303

    /** Whether the lock is on. */
    const val STATUS: Int = 0x0304

    /** The story id this trainer holds; zero for none. */
    const val HOLD: Int = 0x0310

    /** The version of this message layout. */
    const val VERSION: Int = 1

    /** Type plus payload. */
    fun encode(m: LockMsg): Pair<Int, ByteArray> =
        when (m) {
            is LockMsg.Propose -> PROPOSE to byteArrayOf(VERSION.toByte(), m.partyCount.toByte())
            is LockMsg.Answer ->
                ANSWER to
                    byteArrayOf(VERSION.toByte(), (if (m.accepted) 1 else 0).toByte(), m.partyCount.toByte())
            // Off carries no fields, only the version byte.
            LockMsg.Off -> OFF to byteArrayOf(VERSION.toByte())
            is LockMsg.Status -> STATUS to byteArrayOf(VERSION.toByte(), (if (m.locked) 1 else 0).toByte())
            is LockMsg.Hold ->
                HOLD to
                    // Little endian.
                    byteArrayOf(
                        VERSION.toByte(),
                        (m.id and 0xFF).toByte(),
                        (m.id shr 8 and 0xFF).toByte(),
                    )
        }

    /**
     * Malformed input, or a version this build doesn't know, is `null`.
     *
     * [knownId] judges a partner's story id; zero is always accepted.
     */
    fun decode(
        type: Int,
        payload: ByteArray,
        knownId: (Int) -> Boolean = { CoopStory.byId(it) != null },
    ): LockMsg? {
        // One version byte, plus this message's fields. The size must match exactly.
        val expected =
            when (type) {
                // Sizes count the version byte: PROPOSE and STATUS carry one field, ANSWER and
                // HOLD two bytes, OFF none.
                PROPOSE, STATUS -> 2
                ANSWER -> 3
                HOLD -> 3
                OFF -> 1
                else -> return null
            }
        if (payload.size != expected) return null
        // The size is checked first, so reading byte 0 here is always in range.
        if (u8(payload, 0) != VERSION) return null
        return when (type) {
            PROPOSE -> LockMsg.Propose(u8(payload, 1))
            // A flag byte other than 0 or 1 rejects the whole message.
            ANSWER -> LockMsg.Answer(accepted = flag(payload, 1) ?: return null, u8(payload, 2))
            OFF -> LockMsg.Off
            STATUS -> LockMsg.Status(locked = flag(payload, 1) ?: return null)
            // Zero stands for no story and is always accepted.
            HOLD -> {
                // Bytes 0x34 then 0x12 give 0x1234, matching the low-byte-first order of encode.
                val id = u8(payload, 1) or (u8(payload, 2) shl 8)
                if (id != 0 && !knownId(id)) return null
                LockMsg.Hold(id)
            }
            else -> null
        }
    }

    /** A byte as 0..255. Kotlin bytes are signed. */
    private fun u8(
        b: ByteArray,
        i: Int,
    ): Int = b[i].toInt() and 0xFF

    /**
     * Only 0 and 1 are valid; anything else is null.
     */
    private fun flag(
        b: ByteArray,
        i: Int,
    ): Boolean? =
        when (u8(b, i)) {
            0 -> false
            1 -> true
            else -> null
        }
}
