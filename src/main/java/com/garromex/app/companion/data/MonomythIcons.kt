package com.garromex.app.companion.data

import okio.Buffer

/**
 * Decodes two 512-byte icon frames from one 4096-byte packed block.
 */
object MonomythIcons {

    private const val BLOB_BYTES = 0x1000
    private const val FRAME_BYTES = 0x200

    /** Reads [BLOB_BYTES] at [base] and decodes frames 0 and 1; null if reading
     *  or decoding fails or the result is not two whole frames. */
    fun unpack(rd: (Long, Int) -> ByteArray, base: Long): ByteArray? = runCatching {
        // Any read past the block end throws inside runCatching, so a bad offset yields null
        // instead of a crash.
        val blob = rd(base, BLOB_BYTES)
        frame(blob, 0) + frame(blob, 1)
    }.getOrNull()?.takeIf { it.size == 2 * FRAME_BYTES }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    private fun u32(b: ByteArray, i: Int) = u16(b, i).toLong() or (u16(b, i + 2).toLong() shl 16)

    /** Read positions in the 32-, 16- and 8-bit value streams. */
    private class Streams(var word: Int, var half: Int, var byte: Int)

    /**
     * Decodes frame [local]. The block starts with a header word (tile, shape
     * and frame counts plus the bitmap width), followed by per-frame bitmaps
     * of 2-bit codes; each code emits one 32-byte tile.
     */
    private fun frame(blob: ByteArray, local: Int): ByteArray {
        val p = u32(blob, 0)
        val count = (p and 0xFF).toInt()
        val shapes = ((p shr 8) and 0xFF).toInt()
        // Counts the per-frame bitmaps and the 6-byte entries, so it sizes both tables.
        val tiles = p.ushr(24).toInt()
        // Bits 16-17 pick the bitmap width: 0 = 4 codes in a byte, 1 = 8 in a
        // half, 2 = 16 in a word, 3 = 64 in four words; the tables after the
        // bitmaps start 4-aligned.
        val mode = ((p shr 16) and 0x3).toInt()
        val (maxlen, st, comps) = when (mode) {
            // Each bitmap is shifted so its first 2-bit code sits in bits 31-30; mode 0 yields 4
            // tiles and mode 2 yields 16.
            0 -> Triple(4, 1, longArrayOf(u8(blob, local + 4).toLong() shl 24))
            1 -> Triple(8, 1, longArrayOf(u16(blob, local * 2 + 4).toLong() shl 16))
            2 -> Triple(16, 2, longArrayOf(u32(blob, local * 4 + 4)))
            else -> Triple(16, 3, LongArray(4) { u32(blob, local * 16 + 4 + it * 4) })
        }
        val stride = when (mode) { 0 -> 1; 1 -> 2; 2 -> 4; else -> 16 }
        // Header plus bitmaps, rounded up to 4: tiles 3 and stride 2 give 4 + 6 = 10, so 12.
        val p2 = (tiles * stride + 4 + 3) and 3.inv()
        val descs = p2 + shapes * 4
        val data = descs + count * 32
        // Each 6-byte entry holds the frame's byte, half and word stream starts, scaled by 1, 2
        // and 4 from p3.
        val entries = data + local * 6
        val p3 = (data + tiles * 6 + 3) and 3.inv()
        val a = Streams(
            p3 + u16(blob, entries + 4) * 4,   // 32-bit stream
            p3 + u16(blob, entries + 2) * 2,   // 16-bit stream
            p3 + u16(blob, entries),           // 8-bit stream
        )

        val out = Buffer()
        for (e in comps) {
            var code = e
            for (i in maxlen - 1 downTo 0) {
                val lh = (code ushr 31) and 1
                val ll = (code ushr 30) and 1
                // The mask keeps code at 32 bits so the next pair moves into bits 31-30.
                code = (code shl 2) and 0xFFFFFFFFL
                if (lh == 0L && ll == 0L) {            // empty tile
                    out.write(ByteArray(32))
                } else if (lh == 0L) {                 // raw tile from the word stream
                    out.write(blob, a.word, 32)
                    a.word += 32
                } else if (ll == 0L) {                 // tile built from the streams
                    built(st, blob, out, a, i)
                } else {                               // shared tile or shape
                    // Indexes below shapes pick a descriptor; the rest pick one of the count
                    // stored 32-byte tiles.
                    val idx = u8(blob, a.byte); a.byte++
                    if (idx >= shapes) {
                        out.write(blob, descs + (idx - shapes) * 32, 32)
                    } else {
                        // Top 16 bits give the word offset (times 4), bits 8-15 the half offset
                        // (times 2), and the low byte the byte offset, all from p3. The fresh
                        // Streams leave the frame's own streams unmoved.
                        val d = u32(blob, idx * 4 + p2)
                        val base = (d ushr 16).toInt() * 4 + p3
                        built(
                            st, blob, out,
                            Streams(base, ((d shr 8) and 0xFF).toInt() * 2 + p3, (d and 0xFF).toInt() + p3),
                            i,
                        )
                    }
                }
            }
        }
        // Pads with zeros or cuts to 512 bytes, so fewer than 16 tiles still fill a frame.
        return out.readByteArray().copyOf(FRAME_BYTES)
    }

    /** Builds one 32-byte tile of eight little-endian words, each zero, a full
     *  word, or a half/byte value (moved to the top when bit `length - 1` of
     *  [mask] is set), as picked by a 16-bit code read first. */
    private fun built(length: Int, b: ByteArray, out: Buffer, a: Streams, mask: Int) {
        var tree = u16(b, a.half).toLong() shl 16
        a.half += 2
        // The mask is the count of codes still left in the bitmap word, so this flag follows bit
        // length - 1 of that count.
        val word = (mask shr (length - 1) and 1) == 1
        repeat(8) {
            val hh = (tree ushr 31) and 1
            val hl = (tree ushr 30) and 1
            tree = (tree shl 2) and 0xFFFFFFFFL
            // Codes are 11 zero, 10 full word, 01 half and 00 byte.
            val value: Long = if (hh == 1L && hl == 1L) 0L
            else if (hh == 1L) {
                u32(b, a.word).also { a.word += 4 }              // full word
            } else if (hl == 1L) {
                val w = u16(b, a.half).toLong().also { a.half += 2 }
                if (word) w shl 16 else w
            } else {
                val x = u8(b, a.byte).toLong().also { a.byte += 1 }
                if (word) x shl 24 else x
            }
            var v = value
            // Little-endian.
            repeat(4) { out.writeByte((v and 0xFF).toInt()); v = v ushr 8 }
        }
    }
}
