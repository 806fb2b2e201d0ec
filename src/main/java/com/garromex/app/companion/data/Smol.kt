package com.garromex.app.companion.data

/**
 * The "smol" graphics compression of newer GBA decomp-based hacks: an 8-byte header (mode,
 * image size in words, symbol count, tANS start state, bit-stream words, instruction bytes),
 * then optional tANS frequency tables, one bit stream, and whatever part was stored plain.
 * The decoded instructions copy or repeat 16-bit symbols, like LZ77 on halfwords.
 */
object Smol {
    private const val LZ77 = 0
    private const val BASE_ONLY = 1
    private const val ENCODE_SYMS = 2
    private const val ENCODE_DELTA_SYMS = 3
    private const val ENCODE_LO = 4
    private const val ENCODE_BOTH = 5
    private const val ENCODE_BOTH_DELTA_SYMS = 6
    private const val TILEMAP = 8
    private const val TABLE = 64

    /** Whether [b] opens with a smol image header (modes 1 to 6, a non-empty image). */
    fun isSmol(b: ByteArray): Boolean {
        if (b.size < 8) return false
        val w0 = u32(b, 0)
        return (w0 and 0xF).toInt() in BASE_ONLY..ENCODE_BOTH_DELTA_SYMS && (w0 shr 4 and 0x3FFF) != 0L
    }

    /** Decodes a smol image stream; the result is image size x 4 bytes. */
    fun decompress(b: ByteArray): ByteArray {
        require(isSmol(b)) { "not smol data" }
        val w0 = u32(b, 0); val w1 = u32(b, 4)
        val mode = (w0 and 0xF).toInt()
        val out = ShortArray((w0 shr 4 and 0x3FFF).toInt() * 2)
        val symSize = (w0 shr 18 and 0x3FFF).toInt()
        val initial = (w1 and 0x3F).toInt()
        val bitstream = (w1 shr 6 and 0x1FFF).toInt()
        val loSize = (w1 shr 19 and 0x1FFF).toInt()
        // Empty vectors decode to nothing, as the game's decompressor leaves the buffer alone.
        if (loSize == 0 || symSize == 0) return bytes(out)
        val data = 8
        if (mode == BASE_ONLY) {
            instructions(b, data + symSize * 2, loSize, symbols(b, data, symSize), out)
            return bytes(out)
        }
        val loEncoded = mode == ENCODE_LO || mode == ENCODE_BOTH || mode == ENCODE_BOTH_DELTA_SYMS
        val symEncoded = mode != ENCODE_LO
        val delta = mode == ENCODE_DELTA_SYMS || mode == ENCODE_BOTH_DELTA_SYMS
        val loFreqs = if (loEncoded) data else -1
        val symFreqs = if (!symEncoded) -1 else if (loEncoded) data + 12 else data
        val bits = Bits(b, data + 12 * ((if (loEncoded) 1 else 0) + (if (symEncoded) 1 else 0)), initial)
        var leftover = bits.start
        var lo: ByteArray? = null
        if (loEncoded) {
            val table = table(b, loFreqs)
            lo = ByteArray(loSize) { (bits.next(table) or (bits.next(table) shl 4)).toByte() }
        }
        var sym: IntArray? = null
        if (symEncoded) {
            val table = table(b, symFreqs)
            var running = 0
            sym = IntArray(symSize) {
                var v = 0
                for (n in 0 until 4) {
                    var s = bits.next(table)
                    if (delta) { running = (running + s) and 0xF; s = running }
                    v = v or (s shl (4 * n))
                }
                v
            }
        }
        leftover += 4 * bitstream
        if (sym == null) {
            sym = symbols(b, leftover, symSize)
            leftover += symSize * 2
        }
        if (lo == null) instructions(b, leftover, loSize, sym, out)
        else instructions(lo, 0, loSize, sym, out)
        return bytes(out)
    }

    /**
     * Decodes a stream by its header: LZ77 (0x10), a smol image, or a smol tilemap (tile numbers
     * stored as deltas).
     */
    fun decompressAny(b: ByteArray): ByteArray {
        require(b.size >= 8) { "short stream" }
        return when ((b[0].toInt() and 0xF)) {
            LZ77 -> Gfx.lz77(b)
            TILEMAP -> tilemap(b)
            else -> decompress(b)
        }
    }

    private fun tilemap(b: ByteArray): ByteArray {
        val w0 = u32(b, 0)
        val out = ShortArray((w0 shr 4 and 0x3FFF).toInt() / 2)
        val symSize = (w0 shr 18 and 0x3FFF).toInt()
        val numbers = u32(b, 4).toInt()
        val lo = 8 + symSize * 2 + 2 * (symSize % 2)
        instructions(b, lo, numbers, symbols(b, 8, symSize), out)
        var prev = 0
        for (i in out.indices) { prev += out[i].toInt() and 0xFFFF; out[i] = prev.toShort() }
        return bytes(out)
    }

    /** The 64-entry decode table: symbol, bits to read and base of the next state, per state. */
    private class Table(val symbol: IntArray, val k: IntArray, val y: IntArray)

    private fun table(b: ByteArray, at: Int): Table {
        val w = LongArray(3) { u32(b, at + 4 * it) }
        val freqs = IntArray(16)
        for (i in 0 until 3) {
            for (j in 0 until 5) freqs[i * 5 + j] = (w[i] shr (6 * j) and 0x3F).toInt()
            freqs[15] += ((w[i] and 0xC0000000L) shr (30 - 2 * i)).toInt()
        }
        val t = Table(IntArray(TABLE), IntArray(TABLE), IntArray(TABLE))
        var pos = 0
        for (s in 0 until 16) for (x in freqs[s] until 2 * freqs[s]) {
            require(pos < TABLE) { "bad frequencies" }
            // x lies in f..2f-1; k bits lift it back into 64..127.
            val k = 6 - (31 - Integer.numberOfLeadingZeros(x))
            t.symbol[pos] = s; t.k[pos] = k; t.y[pos] = (x shl k) - TABLE
            pos++
        }
        return t
    }

    /** The bit stream, read low bit first across little-endian words, with the tANS state. */
    private class Bits(val b: ByteArray, val start: Int, var state: Int) {
        private var bit = 0L
        fun next(t: Table): Int {
            require(state in 0 until TABLE) { "bad state" }
            val s = t.symbol[state]; val k = t.k[state]
            var v = 0
            for (i in 0 until k) {
                val p = start + (bit ushr 3).toInt()
                val on = p < b.size && (b[p].toInt() shr (bit and 7).toInt() and 1) != 0
                if (on) v = v or (1 shl i)
                bit++
            }
            state = t.y[state] + v
            return s
        }
    }

    private fun symbols(b: ByteArray, at: Int, n: Int): IntArray =
        IntArray(n) { (b[at + 2 * it].toInt() and 0xFF) or (b[at + 2 * it + 1].toInt() and 0xFF shl 8) }

    /**
     * Runs the instructions: a length and an offset of 7 or 15 bits each. A length with offset 1
     * repeats the next symbol, a length with another offset writes the next symbol and copies
     * from that far back, a zero length writes [offset] plain symbols.
     */
    private fun instructions(lo: ByteArray, at: Int, size: Int, sym: IntArray, out: ShortArray) {
        var p = at; val end = at + size
        var s = 0; var d = 0
        fun byte(i: Int) = lo[i].toInt() and 0xFF
        while (p < end) {
            val length: Int; var offset: Int
            if (byte(p) and 0x80 != 0) {
                length = (byte(p) and 0x7F) or (byte(p + 1) shl 7)
                offset = byte(p + 2) and 0x7F
                if (byte(p + 2) and 0x80 != 0) { offset = offset or (byte(p + 3) shl 7); p += 4 } else p += 3
            } else {
                length = byte(p) and 0x7F
                offset = byte(p + 1) and 0x7F
                if (byte(p + 1) and 0x80 != 0) { offset = offset or (byte(p + 2) shl 7); p += 3 } else p += 2
            }
            if (length != 0) {
                val v = sym[s++]
                out[d++] = v.toShort()
                if (offset == 1) repeat(length) { out[d++] = v.toShort() }
                else repeat(length) { out[d] = out[d - offset]; d++ }
            } else {
                repeat(offset) { out[d++] = sym[s++].toShort() }
            }
        }
    }

    private fun bytes(s: ShortArray): ByteArray {
        val out = ByteArray(s.size * 2)
        for (i in s.indices) { out[2 * i] = s[i].toByte(); out[2 * i + 1] = (s[i].toInt() shr 8).toByte() }
        return out
    }

    private fun u32(b: ByteArray, o: Int): Long =
        (b[o].toLong() and 0xFF) or (b[o + 1].toLong() and 0xFF shl 8) or
            (b[o + 2].toLong() and 0xFF shl 16) or (b[o + 3].toLong() and 0xFF shl 24)
}
