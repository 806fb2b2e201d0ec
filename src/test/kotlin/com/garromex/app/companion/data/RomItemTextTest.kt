/*
 * Builds a 4 KiB ROM holding an item table and one description. It checks that RomItemText finds
 * the table, matches it only at its true base, and reads text only while a table is in use.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Item descriptions found and read in a ROM image that the test builds. */
class RomItemTextTest {
    private val rom = ByteArray(0x1000)
    private val reader = object : MemoryReader {
        override fun readCoreMemory(addr: Long, size: Int): ByteArray {
            // Maps GBA ROM address 0x08000000 to offset 0; bytes outside the array read as 0.
            val o = (addr - 0x0800_0000L).toInt()
            return ByteArray(size) { rom.getOrElse(o + it) { 0 } }
        }
    }

    @Test
    fun findsTheItemTableAndReadsADescription() {
        val text = Gen3Text.encode("Heals 20 HP.")!! + 0xFF.toByte()
        text.copyInto(rom, 0xF00)
        val base = 0x104
        for (i in 0 until 40) {
            val row = base + i * 44
            rom[row + 14] = i.toByte()
            // Each 44-byte row from 0x104 holds its index at byte 14 and, at byte 20, the
            // little-endian pointer 0x08000F00 to the text.
            for (b in 0..3) rom[row + 20 + b] = ((0x0800_0F00L shr (8 * b)) and 0xFF).toByte()
        }
        val table = RomItemText.findVanillaItems(reader, rom.size.toLong())
        assertEquals(0x0800_0104L, table?.base)
        assertTrue(RomItemText.matchesRom(reader, table!!))
        assertFalse(RomItemText.matchesRom(reader, table.copy(base = 0x0800_0100L)))
        RomItemText.use(table)
        assertEquals("Heals 20 HP.", RomItemText.description(reader, 13))
        // use keeps the table as shared state, so clearing it leaves description nothing to read.
        RomItemText.use(null)
        assertNull(RomItemText.description(reader, 13))
    }
}
