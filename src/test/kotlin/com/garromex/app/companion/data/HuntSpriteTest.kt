/*
 * Builds a ROM image with a front-picture table at +0x100 and a palette table at +0x200. The
 * palette table holds three normal 8-byte entries, a pointer and a tag each, followed by three
 * shiny entries. It reads a hunt sprite through PokedexSource with its reader swapped for this
 * image. The colour must come from the shiny entry, three slots past the normal one.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Test

class HuntSpriteTest {
    private val base = 0x08000000L
    private val rom = ByteArray(0x3000)

    private fun put32(at: Int, v: Long) { for (i in 0 until 4) rom[at + i] = (v ushr (8 * i)).toByte() }
    private fun put16(at: Int, v: Int) { rom[at] = v.toByte(); rom[at + 1] = (v shr 8).toByte() }

    /** [data] as GBA LZ77 made of literal blocks only. */
    private fun lz(at: Int, data: ByteArray) {
        rom[at] = 0x10; rom[at + 1] = data.size.toByte(); rom[at + 2] = (data.size shr 8).toByte(); rom[at + 3] = 0
        var o = at + 4
        for (block in data.indices step 8) { rom[o++] = 0; for (i in 0 until 8) rom[o++] = data[block + i] }
    }

    @Test
    fun huntSpriteTakesThePaletteOfTheShinyTableAfterTheNormalOne() {
        val tables = PokedexTables(0, base + 0x100, base + 0x200, 0, 0, 0, 0)
        // Normal palettes for species 0..2 (tags 0..2), then the shiny table (tags 500..502).
        for (s in 0..2) { put32(0x200 + s * 8, base + 0x1800); put16(0x204 + s * 8, s) }
        // The shiny table starts at 0x218, right after three 8-byte normal entries, with tags
        // 500..502.
        for (s in 0..2) { put32(0x218 + s * 8, base + 0x1C00); put16(0x21C + s * 8, 500 + s) }
        put32(0x108, base + 0x400)
        // Pixel 0 uses colour 1.
        lz(0x400, ByteArray(2048).also { it[0] = 0x01 })
        // The normal palette's colour 1 is red, so a red result would mean the normal table was
        // used.
        lz(0x1800, ByteArray(32).also { it[2] = 0x1F })
        // Shiny colour 1 is green (BGR555 0x03E0).
        lz(0x1C00, ByteArray(32).also { it[2] = 0xE0.toByte(); it[3] = 0x03 })
        // Reads past the 12 KiB image give zeros.
        PokedexSource.reader = object : MemoryReader {
            override fun readCoreMemory(addr: Long, size: Int) = ByteArray(size) { i ->
                rom.getOrElse((addr - base).toInt() + i) { 0 }
            }
        }
        try {
            assertEquals(0xFF00FF00.toInt(), PokedexSource.huntSprite(tables, 1)!!.argb[0])
        } finally {
            PokedexSource.reader = InProcessReader
        }
    }
}
