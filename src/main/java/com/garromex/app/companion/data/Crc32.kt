/*
 * Computes a CRC-32 incrementally: bytes fed through either update overload fold into one running
 * register, value reads the finished checksum, and reset starts over.
 */
package com.garromex.app.companion.data

/** Incremental IEEE CRC-32 (reflected polynomial 0xEDB88320), chunk-safe. */
class Crc32 {
    private var crc = -1
    fun update(b: Int) { crc = TABLE[(crc xor b) and 0xFF] xor (crc ushr 8) }
    fun update(b: ByteArray, off: Int = 0, len: Int = b.size - off) {
        // Comparing off against size minus len avoids the int overflow that off plus len could
        // cause.
        if (off < 0 || len < 0 || off > b.size - len) throw IndexOutOfBoundsException("$len bytes at $off of ${b.size}")
        var c = crc
        for (i in off until off + len) c = (c ushr 8) xor TABLE[(c xor b[i].toInt()) and 0xFF]
        crc = c
    }
    private companion object {
        val TABLE = IntArray(256) { n ->
            var v = n
            repeat(8) { v = if (v and 1 != 0) (v ushr 1) xor 0xEDB88320.toInt() else v ushr 1 }
            v
        }
    }
    /**
     * Inverting applies the final XOR; masking yields an unsigned value.
     */
    val value: Long get() = crc.inv().toLong() and 0xFFFFFFFFL
    fun reset() { crc = -1 }
}
