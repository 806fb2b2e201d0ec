/*
 * Encodes and decodes strings as modified UTF-8 behind a 16-bit big-endian byte-length prefix,
 * over okio sinks and sources. The writer sums every char's encoded size before writing anything,
 * so a string that is too long fails before any byte reaches the sink. The reader turns 1-, 2- and
 * 3-byte groups back into UTF-16 chars and rejects bad lead or continuation bytes.
 */
package com.garromex.app.companion.data

import java.io.IOException
import okio.BufferedSink
import okio.BufferedSource

/**
 * Writes [s] as modified UTF-8 (NUL as C0 80) behind a 16-bit length prefix.
 */
@Throws(IOException::class)
fun <T : BufferedSink> T.writeModifiedUtf8(s: String): T {
    // compute the encoded length so we can write it as a 16-bit prefix
    val encodedLength = s.fold(0) { acc, c ->
        acc + when (c.code) {
            in 0x0001..0x007F -> 1
            in 0x0800..0xFFFF -> 3
            else -> 2
        }
    }
    // The prefix can hold at most 65535 bytes, so a longer encoding cannot be framed.
    if (encodedLength > 0xFFFF) throw IOException("encoded string too long: $encodedLength bytes")

    writeShort(encodedLength)
    s.forEach { c ->
        val v = c.code
        when (v) {
            in 0x0001..0x007F -> writeByte(v)
            in 0x0800..0xFFFF -> {
                writeByte(0xE0 or (v shr 12))
                writeByte(0x80 or ((v shr 6) and 0x3F))
                writeByte(0x80 or (v and 0x3F))
            }
            else -> {
                // This branch covers 0x0080..0x07FF and also NUL: 'é' (0xE9) becomes C3 A9, and
                // 0x0000 becomes C0 80.
                writeByte(0xC0 or (v shr 6))
                writeByte(0x80 or (v and 0x3F))
            }
        }
    }
    return this
}

@Throws(IOException::class)
fun BufferedSource.readModifiedUtf8(): String {
    // The prefix counts encoded bytes, not chars, so the builder capacity is an upper bound.
    val utf16Size = readShort().toInt() and 0xFFFF
    val bytes = readByteArray(utf16Size.toLong())
    val builder = StringBuilder(utf16Size)
    var i = 0
    while (i < utf16Size) {
        val b0 = bytes[i].toInt() and 0xFF
        // The high nibble picks the group size. A stray continuation byte (8-11) or 15 falls to
        // the error branch.
        when (b0 shr 4) {
            // single byte
            0, 1, 2, 3, 4, 5, 6, 7 -> {
                builder.append(b0.toChar())
                i += 1
            }
            // double byte
            12, 13 -> {
                if (i + 1 >= utf16Size) throw IOException("malformed input: partial character at end")
                val b1 = bytes[i + 1].toInt() and 0xFF
                if (b1 and 0xC0 != 0x80) throw IOException("malformed input around byte ${i + 1}")
                builder.append((((b0 and 0x1F) shl 6) or (b1 and 0x3F)).toChar())
                i += 2
            }
            // triple byte
            14 -> {
                if (i + 2 >= utf16Size) throw IOException("malformed input: partial character at end")
                val b1 = bytes[i + 1].toInt() and 0xFF
                val b2 = bytes[i + 2].toInt() and 0xFF
                // Both continuation bytes must match the 10xxxxxx pattern.
                if (b1 and 0xC0 != 0x80 || b2 and 0xC0 != 0x80) throw IOException("malformed input around byte ${i + 2}")
                builder.append((((b0 and 0x0F) shl 12) or ((b1 and 0x3F) shl 6) or (b2 and 0x3F)).toChar())
                i += 3
            }
            else -> throw IOException("malformed input around byte $i")
        }
    }
    return builder.toString()
}
