/*
 * Unpacks compressed binary data. arm9 reads a block at the header's offset and size, scans it for
 * a marker pair, and if one is found decodes the prefix before a computed position with blz and
 * appends the rest unchanged. Arm9 then maps addresses to bytes by subtracting ramBase. decompress
 * handles forward streams tagged 0x10 or 0x11. Malformed or truncated input yields null rather
 * than an exception.
 */
package com.garromex.app.companion.data

import okio.FileHandle

internal object Gen5Lz {

    class Arm9(val bytes: ByteArray, val ramBase: Long) {
        fun at(addr: Long, len: Int): ByteArray? {
            val o = addr - ramBase
            if (o < 0 || o + len > bytes.size) return null
            return bytes.copyOfRange(o.toInt(), o.toInt() + len)
        }
    }

    fun arm9(f: FileHandle, header: ByteArray): Arm9? {
        val romOff = u(header, 0x20)
        val ramBase = u(header, 0x28)
        val size = u(header, 0x2C).toInt()
        if (size <= 0 || size > 4 * 1024 * 1024) return null
        val raw = f.readFully(romOff, size)
        var marker = -1
        var i = 0
        // Only word-aligned pairs are found. The marker index lies 0x1C bytes before the pair, and
        // the word at marker + 0x14 is an address whose block offset splits the compressed prefix
        // from the raw tail.
        while (i <= size - 8) {
            if (u(raw, i) == 0xDEC00621L && u(raw, i + 4) == 0x2106C0DEL) {
                marker = i - 0x1C; break
            }
            i += 4
        }
        if (marker < 0) return Arm9(raw, ramBase) // ARM9 не сжат
        val entry = u(raw, marker + 0x14)
        if (entry == 0L) return Arm9(raw, ramBase)
        val pos = (entry - ramBase).toInt()
        if (pos < 8 || pos > size) return null
        val packed = blz(raw.copyOfRange(0, pos)) ?: return null
        // The decoded prefix is longer than pos by the footer's growth length, so addresses in the
        // tail shift by that amount compared with raw.
        return Arm9(packed + raw.copyOfRange(pos, size), ramBase)
    }

    fun blz(d: ByteArray): ByteArray? {
        if (d.size < 8) return null
        // The final word is how many bytes the output grows by. The word before it holds the
        // compressed-region length in its low 24 bits and, in its top byte, the number of trailing
        // bytes to skip before decoding.
        val footer = u(d, d.size - 8)
        val topLen = u(d, d.size - 4).toInt()
        val bottomLen = (footer ushr 24).toInt()
        val compLen = (footer and 0xFFFFFF).toInt()
        if (topLen < 0 || compLen > d.size || bottomLen > compLen) return null
        if (d.size.toLong() + topLen > Int.MAX_VALUE) return null
        val out = try {
            d.copyOf(d.size + topLen)
        } catch (e: OutOfMemoryError) {
            return null
        }
        // Input and output both run backward with pre-decrement; for example, size 100, bottomLen
        // 8 and compLen 60 consume bytes 91 down to 40.
        var i = d.size - bottomLen
        var o = out.size
        val end = d.size - compLen
        while (i > end) {
            try {
                var flags = d[--i].ui()
                var bit = 0
                while (bit < 8 && i > end) {
                    if (flags and 0x80 != 0) {
                        val infoLo = d[--i].ui()
                        val infoHi = d[--i].ui()
                        // The first byte read is the high half, so 0x20 then 0x05 give info
                        // 0x2005, which means len 5 and disp 8. The copy reads already decoded
                        // bytes above o.
                        val info = infoHi or (infoLo shl 8)
                        val disp = (info and 0xFFF) + 3
                        val len = (info ushr 12) + 3
                        repeat(len) { out[--o] = out[o + disp] }
                    } else {
                        out[--o] = d[--i]
                    }
                    flags = flags shl 1
                    bit++
                }
            } catch (e: IndexOutOfBoundsException) {
                return null // оборванные данные ARM9
            }
        }
        return out
    }

    fun decompress(d: ByteArray): ByteArray? {
        if (d.size < 4) return null
        val type = d[0].ui()
        if (type != 0x10 && type != 0x11) return null
        var outSize = d[1].ui() or (d[2].ui() shl 8) or (d[3].ui() shl 16)
        var p = 4
        if (outSize == 0) {
            if (d.size < 8) return null
            outSize = u(d, 4).toInt()
            p = 8
        }
        // Output is capped at 16 MiB, and every copy stops at outSize.
        if (outSize <= 0 || outSize > (1 shl 24)) return null
        val out = ByteArray(outSize)
        var o = 0
        try {
            while (o < outSize) {
                val flags = d[p++].ui()
                for (bit in 7 downTo 0) {
                    if (o >= outSize) break
                    if (flags shr bit and 1 == 0) {
                        out[o++] = d[p++]
                    } else if (type == 0x10) {
                        // Type 0x10 pairs are big-endian, so bytes 0x30 0x05 copy 6 bytes from 6
                        // back.
                        val tmp = (d[p++].ui() shl 8) or d[p++].ui()
                        val len = (tmp ushr 12) + 3
                        val disp = (tmp and 0xFFF) + 1
                        if (disp > o) return null
                        repeat(len) { if (o < outSize) { out[o] = out[o - disp]; o++ } }
                    } else {
                        val b = d[p++].ui()
                        val len: Int
                        val disp: Int
                        // A top nibble of 0 gives lengths 17 to 272, 1 gives lengths from 273
                        // upward, and 2 to 15 give lengths 3 to 16. In every form the distance is
                        // the last 12 bits plus 1.
                        when (b ushr 4) {
                            0 -> {
                                len = (b shl 4) + (d[p++].ui() ushr 4) + 17
                                disp = ((d[p - 1].ui() and 0xF) shl 8) + d[p++].ui() + 1
                            }
                            1 -> {
                                len = ((b and 0xF) shl 12) + (d[p++].ui() shl 4) + (d[p++].ui() ushr 4) + 273
                                disp = ((d[p - 1].ui() and 0xF) shl 8) + d[p++].ui() + 1
                            }
                            else -> {
                                len = (b ushr 4) + 1
                                disp = ((b and 0xF) shl 8) + d[p++].ui() + 1
                            }
                        }
                        if (disp > o) return null
                        repeat(len) { if (o < outSize) { out[o] = out[o - disp]; o++ } }
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            return null // оборванные данные
        }
        return out
    }

    private fun Byte.ui() = toInt() and 0xFF
    private fun u(b: ByteArray, o: Int): Long =
        (b[o].ui() or (b[o + 1].ui() shl 8) or (b[o + 2].ui() shl 16) or (b[o + 3].ui() shl 24)).toLong() and 0xFFFFFFFFL
}
