/*
 * Builds small DS cart images and checks what NdsArt reads from them. cart writes a 512-byte
 * header, a file name table for the single path /a/0/0/<name>, a one-entry allocation table and
 * the file. narc packs numbered members into that file, and gen5Text makes its masked text
 * members.
 */
package com.garromex.app.companion.data

import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File

/** Names read from a Black cart image that the test builds: its file table, a NARC and Gen 5 text. */
class NdsArtTest {
    /**
     * Appends the low n bytes of v, least significant first: 0x1234 with n = 2 gives 0x34, then
     * 0x12.
     */
    private fun le(out: ByteArrayOutputStream, v: Long, n: Int) { for (i in 0 until n) out.write((v shr (8 * i)).toInt() and 0xFF) }

    /** A Gen 5 text file of [lines], each masked as the game masks it. */
    private fun gen5Text(lines: List<String>): ByteArray {
        // Each line becomes its UTF-16 units plus a 0xFFFF terminator, so "Ember" is 6 units.
        val codes = lines.map { s -> IntArray(s.length + 1) { if (it < s.length) s[it].code else 0xFFFF } }
        val out = ByteArrayOutputStream()
        le(out, 1, 2); le(out, lines.size.toLong(), 2); le(out, 0, 8); le(out, 16, 4)
        le(out, 0, 4)
        // Offsets count from the section start, which is 4 bytes plus 8 per row: with three lines,
        // "-----" (6 units) starts at 28 and "Sprout" at 40.
        var at = 4 + lines.size * 8L
        for (c in codes) { le(out, at, 4); le(out, c.size.toLong(), 2); le(out, 0, 2); at += c.size * 2 }
        for (c in codes) {
            var key = 0x1234
            val masked = IntArray(c.size)
            // Masks from the last unit back, starting at 0x1234 and rotating the key right by 3
            // within 16 bits at each step: 0x1234, then 0x8246.
            for (k in c.indices.reversed()) { masked[k] = c[k] xor key; key = ((key shl 13) or (key ushr 3)) and 0xFFFF }
            masked.forEach { le(out, it.toLong(), 2) }
        }
        return out.toByteArray()
    }

    private fun narc(members: Map<Int, ByteArray>, count: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("NARC".toByteArray()); le(out, 0, 8); le(out, 16, 2); le(out, 0, 2)
        out.write("BTAF".toByteArray()); le(out, 12L + count * 8, 4); le(out, count.toLong(), 4)
        var at = 0L
        // Each row is a start and an end offset into the data; an absent index gets an empty
        // range.
        for (i in 0 until count) { val n = members[i]?.size ?: 0; le(out, at, 4); le(out, at + n, 4); at += n }
        out.write("BTNF".toByteArray()); le(out, 8, 4)
        out.write("GMIF".toByteArray()); le(out, at + 8, 4)
        for (i in 0 until count) members[i]?.let { out.write(it) }
        return out.toByteArray()
    }

    /** A cart with game code [code] whose only file is /a/0/0/[name] holding [file]. */
    private fun cart(code: String, file: ByteArray?, name: Char = '2'): File {
        val fnt = ByteArrayOutputStream()
        // Four directories (root, a, a/0, a/0/0), then their entry lists.
        val lists = listOf(
            byteArrayOf(0x81.toByte(), 'a'.code.toByte(), 0x01, 0xF0.toByte(), 0),
            byteArrayOf(0x81.toByte(), '0'.code.toByte(), 0x02, 0xF0.toByte(), 0),
            byteArrayOf(0x81.toByte(), '0'.code.toByte(), 0x03, 0xF0.toByte(), 0),
            if (file != null) byteArrayOf(0x01, name.code.toByte(), 0) else byteArrayOf(0),
        )
        // The lists follow four 8-byte rows; 0x81 marks a subdirectory with a one-byte name,
        // followed by its id, 0xF000 plus its index.
        var at = 32L
        for (l in lists) { le(fnt, at, 4); le(fnt, 0, 2); le(fnt, 4, 2); at += l.size }
        lists.forEach { fnt.write(it) }
        val header = ByteArray(512)
        code.toByteArray().copyInto(header, 12)
        val fntBytes = fnt.toByteArray()
        val fatAt = 512 + fntBytes.size
        val dataAt = fatAt + 8
        val image = ByteArrayOutputStream()
        fun put(off: Int, v: Int) { for (i in 0 until 4) header[off + i] = (v shr (8 * i)).toByte() }
        // Name table offset and size, then allocation table offset and size, which is one 8-byte
        // entry.
        put(0x40, 512); put(0x44, fntBytes.size); put(0x48, fatAt); put(0x4C, 8)
        image.write(header); image.write(fntBytes)
        // A null file leaves an empty range and no entry in /a/0/0.
        le(image, dataAt.toLong(), 4); le(image, dataAt.toLong() + (file?.size ?: 0), 4)
        file?.let { image.write(it) }
        return File.createTempFile("cart", ".nds").apply { deleteOnExit(); writeBytes(image.toByteArray()) }
    }

    @Test
    fun readsBlackNamesAndTheLanguageFromItsTypes() {
        val msg = narc(
            mapOf(
                70 to gen5Text(listOf("-----", "Sprout", "Ember")),
                54 to gen5Text(listOf("None", "Orb")),
                53 to gen5Text(listOf("", "A round\nstone.")),
                203 to gen5Text(listOf("-", "Pound")),
                202 to gen5Text(listOf("")),
                199 to gen5Text(listOf("Normal", "Kampf")),
            ),
            204,
        )
        // The default name '2' puts the archive at /a/0/0/2.
        val names = NdsArt.readNames(cart("IRBO", msg).toOkioPath())!!
        assertEquals("Ember", names.species(2))
        assertEquals("Pound", names.move(1))
        assertEquals('D', names.language)
        // The newline in the item text reads back as a space.
        assertEquals("A round stone.", names.itemText(1))
        // Move texts whose count differs from the move names are dropped.
        assertNull(names.moveText(1))
    }

    @Test
    fun drawsAPartyIconWithItsSpeciesPalette() {
        // Three palettes; colour 1 is red only in palette 2, the one Black gives species 25.
        val nclr = ByteArrayOutputStream().apply {
            write("TTLP".toByteArray()); le(this, 0, 12); le(this, 96, 4); le(this, 0, 4)
            // 0x001F sets only the low five bits, which read back as opaque red; 96 is 3 palettes
            // of 16 two-byte colours.
            for (p in 0 until 3) for (c in 0 until 16) le(this, if (p == 2 && c == 1) 0x001FL else 0L, 2)
        }.toByteArray()
        // Two 32x32 frames of colour 1.
        val ncgr = ByteArrayOutputStream().apply {
            write("RAHC".toByteArray()); le(this, 0, 20); le(this, 1024, 4); le(this, 24, 4)
            // Each byte holds two 4-bit pixels, both colour 1, so 1024 bytes make two 32x32
            // frames, stacked as 32 by 64.
            write(ByteArray(1024) { 0x11 })
        }.toByteArray()
        val icons = NdsArt.monIcons(cart("IRBO", narc(mapOf(0 to nclr, 57 to ncgr), 58), '7').toOkioPath())
        val icon = icons.get(25)!!
        assertEquals(32 to 64, icon.width to icon.height)
        assertEquals(0xFFFF0000.toInt(), icon.argb[0])
        // A species past the archive has no icon.
        assertNull(icons.get(26))
    }

    @Test
    fun noNamesForAnUnknownCartOrOneWithoutItsMessages() {
        // An unknown game code gives no names even with the archive in place.
        assertNull(NdsArt.readNames(cart("ABCD", narc(emptyMap(), 1)).toOkioPath()))
        assertNull(NdsArt.readNames(cart("IRBO", null).toOkioPath()))
    }
}
