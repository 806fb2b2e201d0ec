package com.garromex.app.companion.coop.speed

/**
 * Byte <-> [SpeedMsg] for the four speed frames. Every frame carries a version byte; decode with an unknown version, an unknown speed, an unknown type, or a bad length is `null` (dropped), never a speed applied anyway.
 *
 * Speeds travel as whole-percent values, low byte first.
 */
object CoopSpeedWire {

    /** Family version on every speed frame; frames with another version are dropped. */
    const val VERSION = 1
    const val REQUEST = 0x0401
    const val ANSWER = 0x0402
    const val SLOWED = 0x0403
    const val STATE = 0x0404

    /** The speeds the picker offers, in percent. */
    val SPEEDS = listOf(100, 150, 200, 300, 400, 500, 600, 800, 1000)

    /**
     * Layouts: Request = version, id, speed lo, speed hi; Answer = version, id, flag; Slowed =
     * version, flag; State = version, speed lo, speed hi. 300 goes out as 0x2C, 0x01. Only the
     * id's low byte is sent.
     */
    fun encode(m: SpeedMsg): Pair<Int, ByteArray> = when (m) {
        is SpeedMsg.Request -> REQUEST to byteArrayOf(VERSION.toByte(), m.id.toByte(), lo(m.speed), hi(m.speed))
        is SpeedMsg.Answer -> ANSWER to byteArrayOf(VERSION.toByte(), m.id.toByte(), (if (m.accepted) 1 else 0).toByte())
        is SpeedMsg.Slowed -> SLOWED to byteArrayOf(VERSION.toByte(), (if (m.on) 1 else 0).toByte())
        is SpeedMsg.State -> STATE to byteArrayOf(VERSION.toByte(), lo(m.speed), hi(m.speed))
    }

    /** Decode an inbound frame; null = unknown version/type, unrecognised speed, or a malformed length. Never a bogus speed. */
    fun decode(type: Int, payload: ByteArray): SpeedMsg? {
        // Exact sizes from encode's layouts; longer or shorter payloads are dropped.
        val need = when (type) {
            REQUEST -> 4
            ANSWER -> 3
            SLOWED -> 2
            STATE -> 3
            else -> return null
        }
        if (payload.size != need || u8(payload, 0) != VERSION) return null
        return when (type) {
            REQUEST -> SpeedMsg.Request(u8(payload, 1), speed(payload, 2) ?: return null)
            ANSWER -> SpeedMsg.Answer(u8(payload, 1), flag(payload, 2) ?: return null)
            SLOWED -> SpeedMsg.Slowed(flag(payload, 1) ?: return null)
            else -> SpeedMsg.State(speed(payload, 1) ?: return null)
        }
    }

    /**
     * Masks the signed byte to 0..255, so 0xC8 reads 200, not -56.
     */
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    /**
     * Only 0 or 1 are accepted; any other byte drops the frame.
     */
    private fun flag(b: ByteArray, i: Int): Boolean? = when (u8(b, i)) { 0 -> false; 1 -> true; else -> null }
    /**
     * A value outside SPEEDS, e.g. 250, yields null and drops the frame.
     */
    private fun speed(b: ByteArray, i: Int): Int? = (u8(b, i) or (u8(b, i + 1) shl 8)).takeIf { it in SPEEDS }
    private fun lo(v: Int) = (v and 0xFF).toByte()
    private fun hi(v: Int) = ((v shr 8) and 0xFF).toByte()
}
