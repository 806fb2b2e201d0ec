/*
 * Builds a ROM image at 0x08000000 with a front-picture pointer table at +0x100 and a palette
 * pointer table at +0x200, each with 8-byte entries. It stores LZ77 data for decodeFrontSprite to
 * unpack into a 64-pixel-wide ARGB image coloured from the palette. A picture pointer outside ROM
 * gives null.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrontSpriteTest {
    private val base = 0x08000000L
    private val rom = ByteArray(0x3000)

    private fun put32(at: Int, v: Long) { for (i in 0 until 4) rom[at + i] = (v ushr (8 * i)).toByte() }

    /** [data] as GBA LZ77 made of literal blocks only. */
    private fun lz(at: Int, data: ByteArray) {
        // Header byte 0x10, then the unpacked size as a 24-bit little-endian value; each 8-byte
        // run follows a zero flag byte meaning eight literals, so data sizes must be multiples of
        // 8.
        rom[at] = 0x10; rom[at + 1] = data.size.toByte(); rom[at + 2] = (data.size shr 8).toByte(); rom[at + 3] = 0
        var o = at + 4
        for (block in data.indices step 8) { rom[o++] = 0; for (i in 0 until 8) rom[o++] = data[block + i] }
    }

    private val tables = PokedexTables(0, base + 0x100, base + 0x200, 0, 0, 0, 0)
    private val read: (Long, Int) -> ByteArray = { a, n -> val at = (a - base).toInt(); rom.copyOfRange(at, minOf(rom.size, at + n)) }

    @Test
    fun decodesSpeciesFrontPictureWithItsPalette() {
        // Species 1 is entry 1, so its pointers sit 8 bytes into each table.
        put32(0x108, base + 0x400); put32(0x208, base + 0x1800)
        // 2048 bytes at 4 bits per pixel are 4096 pixels, a 64×64 picture; 0x21 puts colour 1 in
        // pixel 0 (low nibble) and colour 2 in pixel 1.
        lz(0x400, ByteArray(2048).also { it[0] = 0x21 })
        // Colour 1 red, colour 2 blue (GBA BGR555).
        lz(0x1800, ByteArray(32).also { it[2] = 0x1F; it[5] = 0x7C })
        // Bytes 2..3 give 0x001F for colour 1 and bytes 4..5 give 0x7C00 for colour 2; pixel 2
        // uses colour 0 and comes out as 0.
        val img = decodeFrontSprite(tables, 1, read = read)!!
        assertEquals(64, img.width)
        assertEquals(0xFFFF0000.toInt(), img.argb[0])
        assertEquals(0xFF0000FF.toInt(), img.argb[1])
        assertEquals(0, img.argb[2])
    }

    @Test
    fun pointerOutsideTheRomGivesNoSprite() {
        // Species 2's picture pointer is 0x02000000, below the ROM base, while its palette is
        // valid.
        put32(0x110, 0x02000000L); put32(0x210, base + 0x1800)
        assertNull(decodeFrontSprite(tables, 2, read = read))
    }
}
