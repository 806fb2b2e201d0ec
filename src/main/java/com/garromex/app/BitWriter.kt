/*
 * Packs values into a growing byte buffer most significant bit first, keeping fewer than eight
 * leftover bits in an accumulator until a byte fills.
 */
package com.garromex.app

class BitWriter(capacity: Int) {
    var buf = ByteArray(capacity); private set
    var pos = 0; private set
    private var acc = 0L; private var bits = 0

    fun reset() { pos = 0; acc = 0; bits = 0 }

    fun write(v: Int, n: Int) {
        if (n == 0) return
        // Only the low n bits of v are kept; for example, write(5, 3) then write(1, 5) gives the
        // byte 0xA1.
        acc = (acc shl n) or (v.toLong() and ((1L shl n) - 1))
        bits += n
        while (bits >= 8) {
            bits -= 8
            if (pos == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[pos++] = (acc ushr bits).toByte()
        }
        acc = acc and ((1L shl bits) - 1)
    }

    fun writeZeros(n: Int) {
        var left = n
        // Chunks of at most 32 bits keep the accumulator within its 64 bits.
        while (left > 0) { val c = minOf(left, 32); write(0, c); left -= c }
    }

    /** Byte-align the stream (pads the final byte with zero bits). */
    fun alignToByte() { if (bits > 0) write(0, 8 - bits) }
}
