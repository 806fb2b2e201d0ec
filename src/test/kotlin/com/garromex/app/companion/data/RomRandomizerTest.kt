package com.garromex.app.companion.data

import org.junit.Assert.assertNull
import org.junit.Test

class RomRandomizerTest {
    @Test
    fun aCartThatOnlyNamesARetailGameIsRefused() {
        // FireRed 1.1's code and revision in the header, but not its bytes: no game, no output.
        val rom = ByteArray(16 * 1024 * 1024)
        "BPRE".encodeToByteArray().copyInto(rom, 172)
        rom[188] = 1
        assertNull(RomRandomizer.gameOf(rom))
        assertNull(RomRandomizer.randomize(rom, RomRandomizer.Options(), 1L))
    }
}
