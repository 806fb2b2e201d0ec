package com.garromex.app.companion.data

/**
 * LZSS decompressor with a 4 KiB ring window (write position starting at 0xFEE).
 *
 * Decodes the compressed bytes of [src] between [from] and [to] into a buffer of [size]
 * bytes, stopping early if the input runs out. A size of 0 yields an empty result.
 */
internal object Lzss {
    fun unpack(src: ByteArray, from: Int, to: Int, size: Int): ByteArray {
        val win = ByteArray(4096)
        var wp = 4078
        val out = ByteArray(size)
        var op = 0
        var p = from
        var flags = 0
        var remaining = size
        while (remaining > 0) {
            if (p >= to) break
            flags = flags ushr 1
            if (flags and 0x100 == 0) {
                // The 0xFF00 high bits act as a counter: after eight shifts bit 8 is clear, so the
                // next flag byte is read.
                flags = (src[p].toInt() and 0xFF) or 0xFF00
                if (++p >= to) break
            }
            if (flags and 1 != 0) {
                val b = src[p]
                out[op++] = b
                win[wp] = b
                wp++; wp = wp and 0xFFF; p++
                remaining--
                continue
            }
            // Back-reference: 2-byte token — 12-bit window position, 4-bit length (+3).
            if (p + 1 >= to) break
            val high = src[p].toInt() and 0xFF
            p += 2
            // Example: bytes 0x34, 0xA5 give offset 0xA34 and length 5 + 3 = 8.
            val offset = high or ((src[p - 1].toInt() and 0xF0) shl 4)
            val len = (src[p - 1].toInt() and 0x0F) + 3

            for (k in 0 until len) {
                val b = win[(offset + k) and 0xFFF]
                out[op++] = b
                win[wp] = b
                wp++; wp = wp and 0xFFF
                remaining--
                if (remaining == 0) break
            }
        }
        // If the input ends early, the unwritten tail of the result stays zero.
        return out
    }
}
