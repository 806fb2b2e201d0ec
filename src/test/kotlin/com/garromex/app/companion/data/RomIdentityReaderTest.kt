/*
 * Checks RomIdentityReader on hand-built GBA and Game Boy images: the header code and revision,
 * the title, the SHA-1 over the whole file, and the Game Boy check.
 */
package com.garromex.app.companion.data

import okio.Buffer
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RomIdentityReaderTest {
    /**
     * Reads clip at the end of the array and return nothing past it; the second lambda streams the
     * whole image for hashing.
     */
    private fun reader(rom: ByteArray) = RomIdentityReader(
        { off, n -> if (off >= rom.size) ByteArray(0) else rom.copyOfRange(off.toInt(), minOf(rom.size, off.toInt() + n)) },
        { Buffer().write(rom) },
    )

    @Test
    fun identifiesAGbaRomFromItsHeader() {
        val rom = ByteArray(0x200)
        "POKEMON EMER".toByteArray().copyInto(rom, 0xA0)
        "BPEE".toByteArray().copyInto(rom, 0xAC)
        rom[0xB2] = 0x96.toByte()
        rom[0xBC] = 1
        val r = reader(rom)
        // The pair is the code at 0xAC and the byte at 0xBC.
        assertEquals("BPEE" to 1, r.header())
        assertEquals("POKEMON EMER", r.headerTitle())
        assertTrue(r.looksLikeRom())
        assertFalse(r.isGameBoy())
        assertEquals(rom.toByteString().sha1().hex(), r.sha1())

        // A Game Boy cartridge is told by the logo at 0x104; a file cut before the header has no code.
        val gb = ByteArray(0x150).also { byteArrayOf(0xCE.toByte(), 0xED.toByte(), 0x66, 0x66).copyInto(it, 0x104) }
        assertTrue(reader(gb).isGameBoy())
        // A 32-byte file ends before the code at 0xAC, so header() gives null.
        assertNull(reader(ByteArray(0x20)).header())
    }
}
