package com.garromex.app.companion.data

/**
 * Decompressor for the Gen 2 LZ format.
 *
 * Each control byte packs a 3-bit command and a 5-bit count; command 7 selects the long form,
 * which takes the command from bits 2-4 and a 10-bit count (9-bit when [polished]). The
 * [polished] variant also lengthens byte fills by 1 and word fills by 2.
 * Commands 4-7 copy earlier output: forward, bit-reversed, or backward.
 * Returns null on a bad back-reference, on output larger than `max`, or on reading past the ROM.
 */
object Gen2Lz {

    /** Try a specific variant. */
    fun decompress(
        rom: ByteArray, start: Int, max: Int = 0x4000, polished: Boolean = false,
    ): ByteArray? {
        var p = start
        fun u8(): Int = rom[p++].toInt() and 0xFF
        // Any read past the ROM or a backward copy reaching below index 0 throws, and is returned
        // as null.
        return runCatching {
            val out = ArrayList<Int>()
            while (true) {
                val ctrl = u8()
                // This is checked before decoding because 0xFF would otherwise read as a long-form
                // command.
                if (ctrl == 0xFF) break
                var t = ctrl shr 5
                var count = if (t == 7) {
                    t = (ctrl shr 2) and 7
                    ((ctrl and (if (polished) 1 else 3)) shl 8) or u8()
                } else {
                    ctrl and 0x1F
                }
                // Stored counts are one less, so 0x1F copies 32.
                count += 1
                when (t) {
                    0 -> repeat(count) { out.add(u8()) }
                    1 -> { val v = u8(); repeat(if (polished) count + 1 else count) { out.add(v) } }
                    2 -> {
                        val a = u8(); val b = u8()
                        val n = if (polished) count + 2 else count
                        for (i in 0 until n) out.add(if (i % 2 == 0) a else b)
                    }
                    3 -> repeat(count) { out.add(0) }
                    else -> {
                        val b = u8()
                        val addr = if ((b and 0x80) != 0) {
                            val off = b and 0x7F
                            // For example, 0x85 points 6 bytes back from the end of the output.
                            out.size - off - 1
                        } else {
                            u8() or (b shl 8)
                        }
                        if (addr < 0 || addr >= out.size) return@runCatching null
                        when (t) {
                            // The source may overlap bytes added by this same command, so a short
                            // pattern repeats forward.
                            4 -> repeat(count) { out.add(out[addr + it]) }
                            5 -> repeat(count) { out.add(FLIP[out[addr + it]]) }
                            else -> repeat(count) { out.add(out[addr - it]) }
                        }
                    }
                }
                if (out.size > max) return@runCatching null
            }
            ByteArray(out.size) { out[it].toByte() }
        }.getOrNull()
    }

    // Bit-reversal table for each byte value.
    private val FLIP = IntArray(256) { i ->
        var r = 0
        for (b in 0..7) r = r or (((i shr b) and 1) shl (7 - b))
        r
    }
}
