/*
 * Builds a DS main-RAM image at 0x02000000 that holds a save pointer, a save block and one party
 * record. It checks what readGen4Telemetry decodes. Each test writes the 8-byte record header,
 * fills blocks A and B, and stores a checksum over the 128 block bytes. The level and HP go in the
 * stats area after the blocks. The first test checks species, level, HP, the first move with its
 * PP, and experience. The second sets a trainer ID that makes the record shiny.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A Gen 4 party read by the DS reader from a memory image that the test builds. */
class Gen4ReaderTest {
    private val ramBase = 0x02000000L
    private val ram = ByteArray(0x8000)

    /**
     * Stores the n low bytes of v little-endian at an absolute address.
     */
    private fun put(at: Long, v: Long, n: Int) { for (i in 0 until n) ram[(at - ramBase + i).toInt()] = (v shr (8 * i)).toByte() }

    private val reader = object : MemoryReader {
        // Reads past the 32 KiB image give zeros instead of failing.
        override fun readCoreMemory(addr: Long, size: Int) =
            ByteArray(size) { i -> ram.getOrElse((addr - ramBase + i).toInt()) { 0 } }
    }

    @Test
    fun readsThePartyFromTheSaveBlock() {
        val cfg = Gen4Config(ramBase + 0x10, trainerOff = 0x100, partyOff = 0x200, bagOff = 0x1000,
            locationOff = 0x180, repelStepsOff = null, mapPlaces = emptyMap(), itemPockets = emptyMap())
        val save = ramBase + 0x1000
        // The pointer at saveDataPtr leads to the save block at 0x02001000.
        put(cfg.saveDataPtr, save, 4)
        // bodyOff is left at its Gen4Config default; the party count sits 4 bytes into the party
        // and the first record 8 bytes in.
        val party = save + cfg.bodyOff + cfg.partyOff
        put(party + 4, 1, 4)
        // Personality 0x00C00001 keeps the blocks in ABCD order; flags 3 mark blocks and stats plain.
        val mon = party + 8
        put(mon, 0x00C00001L, 4)
        put(mon + 4, 3, 2)
        val a = mon + 8
        // Block B is the second 32-byte block, right after A.
        val b = a + 32
        put(a, 25, 2)          // species
        put(a + 8, 1000, 4)    // experience
        put(b, 84, 2)          // first move
        put(b + 8, 30, 1)      // its PP
        // Sums the 64 little-endian 16-bit words of the four blocks; only the low 16 bits are
        // stored as the checksum at mon+6.
        var sum = 0
        for (i in 0 until 64) sum += (ram[(a - ramBase).toInt() + 2 * i].toInt() and 0xFF) or
            ((ram[(a - ramBase).toInt() + 2 * i + 1].toInt() and 0xFF) shl 8)
        put(mon + 6, (sum and 0xFFFF).toLong(), 2)
        // Stats start after the 8-byte header and 128 block bytes.
        val stats = mon + 136
        put(stats + 4, 12, 1)  // level
        put(stats + 6, 30, 2)  // HP
        put(stats + 8, 35, 2)  // max HP

        val t = readGen4Telemetry(reader, cfg)

        assertEquals(1, t.partyCount)
        val m = t.party.single()
        assertEquals(25, m.species)
        assertEquals(12, m.level)
        assertEquals(30, m.hp)
        assertEquals(35, m.maxHp)
        assertEquals(84, m.moves[0])
        assertEquals(30, m.pp[0])
        assertEquals(1000L, m.exp)
        // TID and SID are zero, and 0 ^ 0x00C0 ^ 0x0001 = 0x00C1, far above the shiny range.
        assertFalse(m.shiny)
    }

    @Test
    fun aMonWhoseTrainerIdMatchesItsPersonalityIsShiny() {
        val cfg = Gen4Config(ramBase + 0x10, trainerOff = 0x100, partyOff = 0x200, bagOff = 0x1000,
            locationOff = 0x180, repelStepsOff = null, mapPlaces = emptyMap(), itemPockets = emptyMap())
        val save = ramBase + 0x1000
        put(cfg.saveDataPtr, save, 4)
        val party = save + cfg.bodyOff + cfg.partyOff
        put(party + 4, 1, 4)
        val mon = party + 8
        put(mon, 0x00C00001L, 4)
        put(mon + 4, 3, 2)
        val a = mon + 8
        put(a, 25, 2)          // species
        // TID 0x00C1 and SID 0 xor with the personality's halves 0x00C0 and 0x0001 to 0: shiny.
        put(a + 4, 0x00C1, 4)
        // The sum is taken after the ID is written, since the ID lies inside block A.
        var sum = 0
        for (i in 0 until 64) sum += (ram[(a - ramBase).toInt() + 2 * i].toInt() and 0xFF) or
            ((ram[(a - ramBase).toInt() + 2 * i + 1].toInt() and 0xFF) shl 8)
        put(mon + 6, (sum and 0xFFFF).toLong(), 2)
        val stats = mon + 136
        put(stats + 4, 12, 1)  // level
        put(stats + 6, 30, 2)  // HP
        put(stats + 8, 35, 2)  // max HP

        assertTrue(readGen4Telemetry(reader, cfg).party.single().shiny)
    }
}
