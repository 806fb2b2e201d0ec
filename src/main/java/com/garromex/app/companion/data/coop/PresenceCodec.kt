package com.garromex.app.companion.data.coop

/**
 * Encodes/decodes the 20-byte partner [PresenceUpdate]; all multi-byte values little-endian.
 *
 *   0  u8  version (=1)
 *   1  u8  flags: bit0 valid, bit1 female
 *   2  u8  mapGroup                     3  u8  mapNum
 *   4  u16 fineX                        6  u16 fineY
 *   8  u8  facing (1-4)
 *   9  u8  mode  (0 walk,1 run,2 mach,3 acro,4 surf)
 *   10 u8  step
 *   11 u8  lookId (0-8)
 *   12 u32 timeMs
 *   16 u32 reserved (must be 0)
 */
object PresenceCodec {
    const val VERSION = 1
    const val SIZE = 20

    private const val FLAG_VALID = 0x01
    private const val FLAG_FEMALE = 0x02
    /**
     * Encode and decode both reject values above this, even though the u16 field could hold up to
     * 65535.
     */
    private const val MAX_FINE = 32767

    fun encode(u: PresenceUpdate): ByteArray {
        // Throws IllegalArgumentException rather than truncating a field that would not fit its
        // byte width.
        require(inRange(u)) { "presence update out of range: $u" }
        val b = ByteArray(SIZE)
        b[0] = VERSION.toByte()
        b[1] = ((if (u.valid) FLAG_VALID else 0) or (if (u.female) FLAG_FEMALE else 0)).toByte()
        b[2] = u.mapGroup.toByte()
        b[3] = u.mapNum.toByte()
        putU16(b, 4, u.fineX)
        putU16(b, 6, u.fineY)
        b[8] = u.facing.toByte()
        b[9] = u.mode.toByte()
        b[10] = u.step.toByte()
        b[11] = u.lookId.toByte()
        putU32(b, 12, u.timeMs)
        // bytes 16..19 reserved -> already zero.
        return b
    }

    /** Null on a wrong size, unknown version or flags, non-zero reserved bytes or out-of-range fields. */
    fun decode(b: ByteArray): PresenceUpdate? {
        if (b.size != SIZE) return null
        // The byte is masked so that values of 0x80 and above compare as unsigned.
        if (b[0].toInt() and 0xFF != VERSION) return null
        val flags = b[1].toInt() and 0xFF
        // Any set bit other than bit0 and bit1 rejects the packet.
        if (flags and (FLAG_VALID or FLAG_FEMALE).inv() != 0) return null
        if (u32(b, 16) != 0L) return null               // reserved must be 0
        val u = PresenceUpdate(
            timeMs = u32(b, 12),
            valid = flags and FLAG_VALID != 0,
            female = flags and FLAG_FEMALE != 0,
            mapGroup = u8(b, 2),
            mapNum = u8(b, 3),
            fineX = u16(b, 4),
            fineY = u16(b, 6),
            facing = u8(b, 8),
            mode = u8(b, 9),
            step = u8(b, 10),
            lookId = u8(b, 11),
        )
        // The same range check as encode, so decode accepts only what encode could have produced.
        return u.takeIf(::inRange)
    }

    private fun inRange(u: PresenceUpdate): Boolean =
        u.timeMs in 0..0xFFFF_FFFFL &&
            u.mapGroup in 0..0xFF && u.mapNum in 0..0xFF &&
            u.fineX in 0..MAX_FINE && u.fineY in 0..MAX_FINE &&
            u.facing in 1..4 && u.mode in 0..4 && u.step in 0..0xFF && u.lookId in 0..PresenceLook.MAX_ID

    private fun u8(b: ByteArray, at: Int): Int = b[at].toInt() and 0xFF
    private fun u16(b: ByteArray, at: Int): Int = u8(b, at) or (u8(b, at + 1) shl 8)
    /**
     * Built as a Long so values of 2^31 and above stay positive: FF FF FF FF reads as 4294967295.
     */
    private fun u32(b: ByteArray, at: Int): Long =
        u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

    /**
     * toByte keeps the low 8 bits: 0x1234 is written as 34 12.
     */
    private fun putU16(b: ByteArray, at: Int, v: Int) { b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte() }
    private fun putU32(b: ByteArray, at: Int, v: Long) {
        putU16(b, at, (v and 0xFFFFL).toInt()); putU16(b, at + 2, ((v shr 16) and 0xFFFFL).toInt())
    }
}
