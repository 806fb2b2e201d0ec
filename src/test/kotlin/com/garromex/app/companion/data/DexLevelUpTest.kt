/*
 * Replaces the shared PokedexSource.reader with a byte map in which unset bytes read 0, checks how
 * DexDetails.levelUp follows a species' pointer, and restores the reader after each test.
 */
package com.garromex.app.companion.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DexLevelUpTest {
    private val saved = PokedexSource.reader
    private val rom = HashMap<Long, Byte>()

    private fun put(addr: Long, vararg b: Int) = b.forEachIndexed { i, v -> rom[addr + i] = v.toByte() }

    /**
     * Only the learnset table has an address; species 2's pointer sits at 0x08000100 + 2 × 4.
     */
    private val tables = PokedexTables(0, 0, 0, 0, 0, 0, 0, levelUpLearnsets = 0x08000100L)

    @After
    fun restore() { PokedexSource.reader = saved }

    private fun useRom() {
        PokedexSource.reader = object : MemoryReader {
            override fun readCoreMemory(addr: Long, size: Int) = ByteArray(size) { rom[addr + it] ?: 0 }
        }
    }

    @Test
    fun aGbaLearnsetIsReadPackedUpToItsEnd() {
        // Species 2's pointer, then level 5 move 33, level 10 move 45, the end.
        put(0x08000108L, 0x00, 0x02, 0x00, 0x08)
        // The 0xFF 0xFF pair ends the list, so the 0x01 0x02 after it is left out.
        put(0x08000200L, 0x21, 0x0A, 0x2D, 0x14, 0xFF, 0xFF, 0x01, 0x02)
        useRom()
        assertEquals(listOf(LevelMove(5, 33), LevelMove(10, 45)), DexDetails.levelUp(tables, null, 2))
    }

    @Test
    fun aPointerOutsideTheRomGivesNoList() {
        // Read little-endian, this pointer is 0x02000200, unlike the 0x08000200 used above.
        put(0x08000108L, 0x00, 0x02, 0x00, 0x02)
        useRom()
        assertNull(DexDetails.levelUp(tables, null, 2))
        // Tables with no learnset address also give null.
        assertNull(DexDetails.levelUp(PokedexTables(0, 0, 0, 0, 0, 0, 0), null, 2))
    }
}
