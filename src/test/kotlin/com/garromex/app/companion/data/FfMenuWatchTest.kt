/*
 * Drives FfMenuWatch through a small IWRAM image based at 0x03000000. The first eight bytes hold
 * two little-endian callback words, and byte 0x439 holds the value that marks a battle. Moving the
 * player lets the watch learn which callback pair is the field. Changing the callbacks away from
 * that pair then reads as a menu, and setting the battle byte turns it back off. The watch keeps
 * what it learned between ticks, so load and useKnownGMain come before the first tick, and
 * onLearned is cleared at the end.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FfMenuWatchTest {
    private val ram = ByteArray(0x500)
    private val reader = object : MemoryReader {
        override fun readCoreMemory(addr: Long, size: Int): ByteArray {
            // Maps an address to an array index by subtracting the IWRAM base, so 0x03000439 reads
            // index 0x439.
            val at = (addr - 0x03000000L).toInt()
            return ram.copyOfRange(at, at + size)
        }
    }

    /**
     * Writes each word low byte first: 0x08085A31 becomes 31 5A 08 08 at bytes 0..3, and the
     * second word goes to bytes 4..7.
     */
    private fun callbacks(first: Long, second: Long) {
        for (i in 0 until 4) { ram[i] = (first ushr (8 * i)).toByte(); ram[4 + i] = (second ushr (8 * i)).toByte() }
    }

    @Test
    fun learnsTheFieldWhileThePlayerWalksThenSeesMenus() {
        var learned: Pair<Long, Long>? = null
        FfMenuWatch.load("BPEE", 0, 0)
        FfMenuWatch.onLearned = { a, b -> learned = a to b }
        FfMenuWatch.useKnownGMain(0x03000000L, 0x439)
        callbacks(0x08085A31, 0x08085E25)
        // Nothing is known yet: neither field nor menu.
        assertFalse(FfMenuWatch.tick(reader))
        // Three positions, each a step east with a tick between them, count as walking; after the
        // third, onLearned reports the callbacks present at that time.
        FfMenuWatch.notePosition(5, 5, 0, 1, false)
        FfMenuWatch.tick(reader); FfMenuWatch.notePosition(6, 5, 0, 1, false)
        FfMenuWatch.tick(reader); FfMenuWatch.notePosition(7, 5, 0, 1, false)
        assertEquals(0x08085A31L to 0x08085E25L, learned)
        assertFalse(FfMenuWatch.tick(reader))
        assertTrue(FfMenuWatch.onField)
        // A zero first callback no longer matches the learned field pair, so the next tick sees a
        // menu.
        callbacks(0, 0x080A1234)
        assertTrue(FfMenuWatch.tick(reader))
        // A battle is no menu.
        ram[0x439] = 2
        assertFalse(FfMenuWatch.tick(reader))
        assertTrue(FfMenuWatch.battling)
        FfMenuWatch.onLearned = null
    }
}
