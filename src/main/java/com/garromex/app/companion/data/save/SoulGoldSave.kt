package com.garromex.app.companion.data.save

/**
 * Converts Pokémon records between the real HeartGold/SoulGold layout and the virtual layout
 * the rest of the editor reads.
 *
 * A real box record is 76 bytes, a virtual one 80. A real party record is the 76-byte box
 * record followed by 20 party bytes (96); a virtual party record is the 80-byte box record
 * followed by the same 20 bytes (100). Several packed fields are re-sliced on the way, and an
 * all-zero record converts to zeros.
 */
object SoulGoldSave {

    const val REAL_SB1 = 15872
    /**
     * The extra 600 bytes hold the six 100-byte virtual party records. They start at
     * VIRTUAL_PARTY, 0x3E00 = 15872, which is the end of the real block.
     */
    const val VIRTUAL_SB1 = 16472

    // Real layout
    const val RECORD = 76
    const val BOXES = 15
    private const val SLOTS = 30 // records per box
    val SLOT_SECTORS = listOf(28, 30)
    const val PARTY = 0x238      // party region start
    const val PARTY_RECORD = 96
    const val REAL_STORAGE = 34744
    private const val NAMES = 34204
    // wallpapers follow the box names in the real storage block
    private const val WALLPAPERS = 34339

    // Virtual layout
    const val VIRTUAL_PARTY = 0x3E00
    /**
     * Box names take 135 bytes (9 per box) and wallpapers 15 (1 per box), which is where the 150
     * comes from.
     */
    val VIRTUAL_STORAGE = Gen3SaveData.boxNamesOff(BOXES) + 150

    /** Real → virtual: the first block with its party re-packed, and the storage block. */
    fun toVirtual(sb1: ByteArray, storage: ByteArray): Pair<ByteArray, ByteArray> {
        // copyOf zero-pads from 15872 to 16472. The real party at 0x238 (6 × 96 bytes) stays in
        // place as well.
        val v = sb1.copyOf(VIRTUAL_SB1)

        for (i in 0 until 6) {
            partyToVirtual(sb1, PARTY + i * PARTY_RECORD).copyInto(v, VIRTUAL_PARTY + i * 100)
        }

        val vs = ByteArray(VIRTUAL_STORAGE)
        // storage header, verbatim
        storage.copyInto(vs, 0, 0, 4)
        // There are 450 records. Real records end at 4 + 450 × 76 = 34204 = NAMES, and the names
        // end at 34204 + 135 = 34339 = WALLPAPERS.
        for (i in 0 until BOXES * SLOTS) {
            boxToVirtual(storage, 4 + i * RECORD)
                .copyInto(vs, 4 + i * 80)
        }
        // box names, then wallpapers
        val bn = Gen3SaveData.boxNamesOff(BOXES)
        storage.copyInto(vs, bn, NAMES, NAMES + 135)
        storage.copyInto(vs, bn + 135, WALLPAPERS, WALLPAPERS + 15)
        return Pair(v, vs)
    }

    /**
     * Virtual → real. [oldStorage] is the original real storage block, used as the base for
     * the regions that are not converted.
     */
    fun toReal(v1: ByteArray, vs: ByteArray, oldStorage: ByteArray): Pair<ByteArray, ByteArray> {
        // Truncating to REAL_SB1 drops the virtual party appended past 15872.
        val s = v1.copyOf(REAL_SB1)

        for (i in 0 until 6) {
            partyToReal(v1, VIRTUAL_PARTY + i * 100).copyInto(s, PARTY + i * PARTY_RECORD)
        }

        // storage block out — start from the original real block
        val s2 = oldStorage.copyOf(oldStorage.size)
        vs.copyInto(s2, 0, 0, 4)
        for (i in 0 until BOXES * SLOTS) {
            boxToReal(vs, 4 + i * 80)
                .copyInto(s2, 4 + i * RECORD)
        }
        val bn = Gen3SaveData.boxNamesOff(BOXES)
        vs.copyInto(s2, NAMES, bn, bn + 135)
        vs.copyInto(s2, WALLPAPERS, bn + 135, bn + 150)
        return Pair(s, s2)
    }

    /**
     * Masking with 0xFF keeps bytes 0x80..0xFF positive, not negative.
     */
    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

    // 76-byte real box record -> 80-byte virtual box record.
    // An empty slot passes as zeros -> produced as zeros.
    fun boxToVirtual(s: ByteArray, o: Int): ByteArray {
        val v = ByteArray(80)
        // Returning early keeps empty slots all-zero instead of gaining packed bits.
        if ((0 until RECORD).all { s[o + it].toInt() == 0 }) return v
        s.copyInto(v, 0, o, o + 18)                     // [0,18) verbatim
        v[18] = s[o + 20]
        v[19] = s[o + 21]
        s.copyInto(v, 20, o + 22, o + 30)
        s.copyInto(v, 30, o + 30, o + 32)
        // Only the low 10 bits of d34 stay at 34; the top 6 bits move to virtual bits 0..5 of 42.
        val d34 = u16(s, o + 34)
        putU16(v, 32, u16(s, o + 32))
        putU16(v, 34, d34 and 0x3FF)
        // Real byte 18 goes into bits 21..28 of the virtual u32 at 36, above its low 21 bits.
        putU32(v, 36, (u32(s, o + 36) and 0x1FFFFF) or (u8(s, o + 18).toLong() shl 21))
        v[40] = s[o + 42]
        v[41] = s[o + 43]
        // The virtual u16 at 42 holds the top 6 bits of d34 in bits 0..5 and real byte 19 in bits
        // 6..13.
        putU16(v, 42, (d34 ushr 10) or (u8(s, o + 19) shl 6))
        s.copyInto(v, 44, o + 44, o + 68)
        val m50 = (u16(s, o + 50) ushr 12) and 3        // bits 12..13, moved into [76,80)
        putU16(v, 50, u16(s, o + 50) and 0x3000.inv())
        v[68] = s[o + 68]
        v[69] = s[o + 69]
        val d70 = u16(s, o + 70)
        // Bits 0..10 stay put, bit 11 moves to bit 15, and bits 12..15 move to bits 11..14.
        putU16(v, 70, (d70 and 0x7FF) or (((d70 ushr 11) and 1) shl 15) or (((d70 ushr 12) and 0xF) shl 11))
        putU32(v, 72, u32(s, o + 72))                   // verbatim
        // The virtual u32 at 76 holds real byte 40 in bits 0..7, byte 41 in bits 8..15, and m50 in
        // bits 29..30.
        val hi = (m50.toLong() shl 29) or u8(s, o + 40).toLong()
        putU32(v, 76, hi or (u8(s, o + 41).toLong() shl 8))
        return v
    }

    // 80-byte virtual box record -> 76-byte real box record (inverse of boxToVirtual).
    fun boxToReal(v: ByteArray, o: Int): ByteArray {
        val s = ByteArray(RECORD)
        // This is computed before the empty check. When any byte in [8,18) is 0xFF, real bytes 18
        // and 19 are written as 0xFF instead of being unpacked.
        val eggFlag = (0 until 10).any { v[o + 8 + it].toInt() and 0xFF == 0xFF }
        if ((0 until 80).all { v[o + it].toInt() == 0 }) return s   // empty round-trips to zeros
        v.copyInto(s, 0, o, o + 18)
        val d36 = u32(v, o + 36)
        val s18 = if (eggFlag) 0xFF else ((d36 ushr 21) and 0xFF).toInt()
        val blk42 = u16(v, o + 42)
        // Byte 19 is also forced to 0xFF whenever byte 18 comes out as 0xFF.
        val s19 = if (eggFlag || s18 == 0xFF) 0xFF else (blk42 ushr 6) and 0xFF
        s[18] = s18.toByte()
        s[19] = s19.toByte()
        s[20] = v[o + 18]
        s[21] = v[o + 19]
        v.copyInto(s, 22, o + 20, o + 28)
        v.copyInto(s, 30, o + 30, o + 32)
        putU16(s, 32, u16(v, o + 32))
        putU16(s, 34, (u16(v, o + 34) and 0x3FF) or ((blk42 and 0x3F) shl 10))
        putU32(s, 36, d36 and 0x1FFFFF)
        val d76 = u32(v, o + 76)
        s[40] = (d76 and 0xFF).toByte()
        s[41] = ((d76 ushr 8) and 0xFF).toByte()
        s[42] = v[o + 40]                               // verbatim
        s[43] = v[o + 41]                               // verbatim
        v.copyInto(s, 44, o + 44, o + 68)
        val m = ((d76 ushr 29) and 3).toInt()           // back into bits 12..13 of [50,52)
        putU16(s, 50, (u16(v, o + 50) and 0x3000.inv()) or (m shl 12))
        s[68] = v[o + 68]
        s[69] = v[o + 69]
        val d70 = u16(v, o + 70)
        // This undoes the move at boxToVirtual: bit 15 goes back to 11, and bits 11..14 go back to
        // 12..15.
        putU16(s, 70, (d70 and 0x7FF) or (((d70 ushr 15) and 1) shl 11) or (((d70 ushr 11) and 0xF) shl 12))
        putU32(s, 72, u32(v, o + 72))
        return s
    }

    // 96-byte real party record -> 100-byte virtual record (box expansion + 20 party bytes).
    private fun partyToVirtual(sb1: ByteArray, o: Int): ByteArray {
        val v = ByteArray(100)
        boxToVirtual(sb1, o).copyInto(v, 0)             // box block [0,80)
        sb1.copyInto(v, 80, o + 76, o + 96)             // [76,96) -> [80,100)
        return v
    }

    // 100-byte virtual party record -> 96-byte real record.
    private fun partyToReal(v: ByteArray, o: Int): ByteArray {
        val s = ByteArray(96)
        boxToReal(v, o).copyInto(s, 0)                  // box block [0,76)
        v.copyInto(s, 76, o + 80, o + 100)              // [80,100) -> [76,96)
        return s
    }
}
