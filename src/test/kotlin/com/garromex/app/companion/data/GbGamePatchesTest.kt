/*
 * Checks that GbGamePatches.one gives a pattern's offset only when it occurs exactly once, with -1
 * matching any byte. It gives null for a pattern seen twice, never, or empty.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GbGamePatchesTest {
    private val rom = byteArrayOf(0x3E, 0x01, 0xCD.toByte(), 0x10, 0x20, 0x3E, 0x02, 0xCD.toByte(), 0x10, 0x20)

    @Test
    fun aPatternFoundOnceGivesItsOffsetAndAnyByteMatches() {
        assertEquals(5, GbGamePatches.one(rom, intArrayOf(0x3E, 0x02, 0xCD)))
        // Matches 0x02 at 6, any byte at 7 and 0x10 at 8.
        assertEquals(6, GbGamePatches.one(rom, intArrayOf(0x02, -1, 0x10)))
    }

    @Test
    fun aPatternFoundTwiceOrNeverGivesNull() {
        // CD 10 20 occurs at offsets 2 and 7.
        assertNull(GbGamePatches.one(rom, intArrayOf(0xCD, 0x10, 0x20)))
        assertNull(GbGamePatches.one(rom, intArrayOf(0x3E, 0x03)))
        assertNull(GbGamePatches.one(rom, intArrayOf()))
    }
}
