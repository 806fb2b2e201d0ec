/*
 * Turns a map of characters to 8x8 one-bit bitmaps into the bytes of a TrueType font file. build
 * splits each bitmap into lit runs, makes them rectangle outlines in glyf, indexes those in loca,
 * maps each character to its glyph in cmap, and fills the fixed metric tables from the PX and EM
 * scale. It then writes the directory with per-table checksums and the tables padded to 4 bytes.
 * Last, it patches head's checksum adjustment, which depends on every other byte.
 */
package com.garromex.app.companion.data

import java.io.ByteArrayOutputStream

/**
 * Builds a TrueType font from 8x8 one-bit glyphs (a byte per row, bit 7 the leftmost pixel), so
 * the ROM's own font draws text with its exact pixels. Each lit run of a row becomes one square
 * outline; every glyph is 8 pixels wide, the baseline is the bottom row.
 */
object BitmapTtf {
    /**
     * One bitmap pixel is 128 font units, so the 8-pixel cell gives EM = 1024 units per em, the
     * unit of every metric below.
     */
    private const val PX = 128
    private const val EM = PX * 8

    fun build(name: String, glyphs: Map<Char, ByteArray>): ByteArray {
        val chars = glyphs.keys.sorted()
        // Glyph 0 is empty, so sorted character i becomes glyph i + 1; cmap relies on this
        // numbering.
        val outlines = listOf(ByteArray(0)) + chars.map { outline(glyphs.getValue(it)) }
        val n = outlines.size
        val glyf = ByteArrayOutputStream()
        val loca = Out()
        for (g in outlines) {
            loca.u32(glyf.size())
            glyf.write(g)
            // A blank bitmap adds no bytes, so its two loca offsets are equal, meaning no outline.
            while (glyf.size() % 4 != 0) glyf.write(0)
        }
        // The closing offset gives loca its n + 1 entries; head declares them as 32-bit offsets.
        loca.u32(glyf.size())
        var maxPoints = 0
        var maxContours = 0
        for (c in chars) {
            val runs = runs(glyphs.getValue(c))
            maxContours = maxOf(maxContours, runs.size)
            maxPoints = maxOf(maxPoints, runs.size * 4)
        }
        // Sorted by tag, as the table directory requires; uppercase sorts below lowercase, so OS/2
        // comes first.
        val tables = sortedMapOf(
            "OS/2" to os2(chars),
            "cmap" to cmap(chars),
            "glyf" to glyf.toByteArray(),
            "head" to head(),
            "hhea" to hhea(n),
            "hmtx" to Out().apply { repeat(n) { u16(EM); u16(0) } }.bytes(),
            "loca" to loca.bytes(),
            "maxp" to Out().apply {
                u32(0x00010000); u16(n); u16(maxPoints); u16(maxContours); u16(0); u16(0); u16(2)
                repeat(8) { u16(0) }
            }.bytes(),
            "name" to nameTable(name),
            "post" to Out().apply { u32(0x00030000); u32(0); u16(-PX); u16(PX); u32(1); repeat(4) { u32(0) } }.bytes(),
        )
        val out = Out()
        val count = tables.size
        // Directory search fields: with 10 tables, pow is 8, searchRange 128, entrySelector 3 and
        // rangeShift 32.
        val pow = Integer.highestOneBit(count)
        out.u32(0x00010000); out.u16(count); out.u16(pow * 16)
        out.u16(Integer.numberOfTrailingZeros(pow)); out.u16(count * 16 - pow * 16)
        // Table data follows the 12-byte header and one 16-byte entry per table; each offset
        // advances by the size rounded up to 4.
        var offset = 12 + count * 16
        for ((tag, data) in tables) {
            out.raw(tag.toByteArray(Charsets.US_ASCII)); out.u32(checksum(data)); out.u32(offset); out.u32(data.size)
            offset += (data.size + 3) and 3.inv()
        }
        for (data in tables.values) {
            out.raw(data)
            repeat(((data.size + 3) and 3.inv()) - data.size) { out.u8(0) }
        }
        val font = out.bytes()
        // head.checkSumAdjustment makes the whole file sum to 0xB1B0AFBA.
        val headAt = 12 + tables.keys.indexOf("head") * 16
        val headOffset = be32(font, headAt + 8)
        // head was written with a zero adjustment, so this sum leaves it out; the Long subtraction
        // then keeps the low 32 bits.
        val adjust = (0xB1B0AFBAL - checksum(font).toLong()).toInt()
        for (i in 0 until 4) font[headOffset + 8 + i] = (adjust ushr (24 - 8 * i)).toByte()
        return font
    }

    /** Lit runs as (row, first column, end column). */
    private fun runs(rows: ByteArray): List<Triple<Int, Int, Int>> {
        val out = ArrayList<Triple<Int, Int, Int>>()
        for (y in 0 until minOf(8, rows.size)) {
            val bits = rows[y].toInt() and 0xFF
            var x = 0
            while (x < 8) {
                // Bit 7 is column 0 and the end column is exclusive: row bits 0x63 give (y, 1, 3)
                // and (y, 6, 8).
                if (bits and (0x80 ushr x) == 0) { x++; continue }
                val start = x
                while (x < 8 && bits and (0x80 ushr x) != 0) x++
                out += Triple(y, start, x)
            }
        }
        return out
    }

    private fun outline(rows: ByteArray): ByteArray {
        val runs = runs(rows)
        if (runs.isEmpty()) return ByteArray(0)
        val o = Out()
        o.u16(runs.size)
        // Row 0 is the top, so row y spans heights (7 - y) * PX to (8 - y) * PX.
        o.u16(runs.minOf { it.second } * PX); o.u16((7 - runs.maxOf { it.first }) * PX)
        o.u16(runs.maxOf { it.third } * PX); o.u16((8 - runs.minOf { it.first }) * PX)
        // Contour k ends at point 4k + 3, with no instructions; flag 1 marks each point on-curve
        // with both coordinates as full 16-bit deltas.
        runs.indices.forEach { o.u16(it * 4 + 3) }
        o.u16(0)
        repeat(runs.size * 4) { o.u8(1) }
        // Clockwise squares: bottom left, top left, top right, bottom right.
        val xs = ArrayList<Int>()
        val ys = ArrayList<Int>()
        for ((y, x0, x1) in runs) {
            val bottom = (7 - y) * PX
            val top = bottom + PX
            xs += listOf(x0 * PX, x0 * PX, x1 * PX, x1 * PX)
            ys += listOf(bottom, top, top, bottom)
        }
        // Each coordinate is stored as the change from the previous point, starting from 0.
        var last = 0
        for (x in xs) { o.u16(x - last); last = x }
        last = 0
        for (y in ys) { o.u16(y - last); last = y }
        return o.bytes()
    }

    private fun head() = Out().apply {
        // indexToLocFormat 1, the second-to-last field, declares loca's 32-bit offsets;
        // checkSumAdjustment starts at 0 for build to patch.
        u32(0x00010000); u32(0x00010000); u32(0); u32(0x5F0F3CF5); u16(0x000B); u16(EM)
        repeat(4) { u32(0) }
        u16(0); u16(0); u16(EM); u16(EM)
        u16(0); u16(8); u16(2); u16(1); u16(0)
    }.bytes()

    private fun hhea(n: Int) = Out().apply {
        u32(0x00010000); u16(EM); u16(0); u16(0); u16(EM); u16(0); u16(0); u16(EM)
        u16(1); u16(0); u16(0); repeat(4) { u16(0) }; u16(0); u16(n)
    }.bytes()

    private fun os2(chars: List<Char>) = Out().apply {
        u16(1); u16(EM); u16(400); u16(5); u16(0)
        repeat(8) { u16(EM / 2) }
        u16(PX); u16(EM / 2); u16(0)
        repeat(10) { u8(0) }
        repeat(4) { u32(0) }
        raw("NONE".toByteArray(Charsets.US_ASCII))
        u16(0x40)
        u16(chars.firstOrNull()?.code ?: 0x20); u16(chars.lastOrNull()?.code ?: 0x20)
        u16(EM); u16(0); u16(0); u16(EM); u16(0)
        u32(1); u32(0)
    }.bytes()

    private fun cmap(chars: List<Char>): ByteArray {
        // Format 4 with one single-code segment per character: idDelta g - c maps code c to its
        // glyph, e.g. 'A' (65) as glyph 1 gets -64, written as its 16-bit wrap. The closing 0xFFFF
        // segment gets delta 1, which wraps to glyph 0.
        val segs = chars.mapIndexed { i, c -> c.code to i + 1 } + (0xFFFF to 1 - 0xFFFF)
        val count = segs.size
        val range = 2 * Integer.highestOneBit(count)
        val sub = Out()
        // Length is the 16 bytes of header and reservedPad plus four 2-byte arrays per segment.
        sub.u16(4); sub.u16(16 + count * 8); sub.u16(0)
        sub.u16(count * 2); sub.u16(range); sub.u16(Integer.numberOfTrailingZeros(range / 2)); sub.u16(count * 2 - range)
        segs.forEach { sub.u16(it.first) }
        sub.u16(0)
        segs.forEach { sub.u16(it.first) }
        segs.forEach { (c, g) -> sub.u16(if (c == 0xFFFF) 1 else g - c) }
        segs.forEach { sub.u16(0) }
        // One encoding record, Windows Unicode BMP (platform 3, encoding 1), whose subtable starts
        // 12 bytes in.
        return Out().apply { u16(0); u16(1); u16(3); u16(1); u32(12); raw(sub.bytes()) }.bytes()
    }

    private fun nameTable(family: String): ByteArray {
        // Name IDs 1 family, 2 subfamily, 3 unique ID, 4 full name and 6 PostScript name, which
        // keeps only letters and digits.
        val names = listOf(1 to family, 2 to "Regular", 3 to family, 4 to family, 6 to family.filter { it.isLetterOrDigit() })
        val strings = names.map { it.second.toByteArray(Charsets.UTF_16BE) }
        val o = Out()
        o.u16(0); o.u16(names.size); o.u16(6 + names.size * 12)
        var at = 0
        names.forEachIndexed { i, (id, _) ->
            o.u16(3); o.u16(1); o.u16(0x409); o.u16(id); o.u16(strings[i].size); o.u16(at)
            at += strings[i].size
        }
        strings.forEach { o.raw(it) }
        return o.bytes()
    }

    private fun checksum(data: ByteArray): Int {
        var sum = 0
        var i = 0
        while (i < data.size) {
            var word = 0
            // Adds big-endian 32-bit words, zero-padding a short last word; Int overflow wraps,
            // giving the sum modulo 2^32.
            for (k in 0 until 4) word = (word shl 8) or (if (i + k < data.size) data[i + k].toInt() and 0xFF else 0)
            sum += word
            i += 4
        }
        return sum
    }

    private fun be32(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
            ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)

    private class Out {
        private val s = ByteArrayOutputStream()
        fun u8(v: Int) = s.write(v and 0xFF)
        // Writes are big-endian, and u16 keeps only the low 16 bits, so negative values come out
        // in two's complement.
        fun u16(v: Int) { s.write(v ushr 8 and 0xFF); s.write(v and 0xFF) }
        fun u32(v: Int) { u16(v ushr 16); u16(v) }
        fun raw(b: ByteArray) = s.write(b)
        fun bytes(): ByteArray = s.toByteArray()
    }
}
