package com.garromex.app.companion.data

import okio.FileHandle

/**
 * A windowed little-endian view over a ROM file: reads the file in
 * overlapping windows instead of loading it whole.
 */
class FileLittleEndian(private val f: FileHandle) : LittleEndianReader {
    /**
     * Files over Int.MAX_VALUE bytes are addressable only up to that limit.
     */
    private val size = minOf(f.size(), Int.MAX_VALUE.toLong()).toInt()
    private val window = ByteArray(WINDOW)
    private var start = 0
    private var end = 0

    override fun limit(): Int = size

    private fun at(i: Int, n: Int): Int {
        // Written as i > size - n rather than i + n > size, so a large i cannot overflow Int.
        if (i < 0 || i > size - n) throw IndexOutOfBoundsException("$n bytes at $i, limit $size")
        if (i < start || i + n > end) {   // miss: slide the window backwards a little so the hits just below this one land inside it too
            start = maxOf(0, i - BACK)
            // A miss at 5000 reloads 3976 until 69512 (3976 + 65536), or less near the end of the
            // file.
            val got = f.readUpTo(start.toLong(), minOf(WINDOW, size - start))
            got.copyInto(window)
            end = start + got.size
            // readUpTo may return fewer bytes than asked, so the window can still miss the
            // requested bytes.
            if (i + n > end) throw IndexOutOfBoundsException("$n bytes at $i: the file ended at $end")
        }
        return i - start
    }
    override fun get(i: Int): Byte = window[at(i, 1)]
    override fun getShort(i: Int): Short { val w = at(i, 2); return (window[w].toInt() and 0xFF or (window[w + 1].toInt() shl 8)).toShort() }
    override fun getInt(i: Int): Int = window.s32le(at(i, 4))
    override fun getLong(i: Int): Long { val w = at(i, 8); return (window.s32le(w).toLong() and 0xFFFFFFFFL) or (window.s32le(w + 4).toLong() shl 32) }

    private companion object {
        const val WINDOW = 64 * 1024
        const val BACK = 1024
    }
}
