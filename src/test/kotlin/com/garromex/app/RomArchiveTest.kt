/*
 * Checks RomArchive against a zip and a 7z that hold a 4096-byte ROM. It finds the ROM entry by
 * its extension, reports its size and reads byte ranges inside it. It also opens the entry as a
 * stream, names it after the entry and unpacks a playable copy into a cache. An archive without a
 * ROM gives null from each lookup. A plain ROM file is read directly and has no playable copy.
 */
package com.garromex.app

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RomArchiveTest {
    private val dir: File = Files.createTempDirectory("roms").toFile()
    /**
     * Bytes follow their index times 7, with a title at 0xA0 and a game code at 0xAC, so reads at
     * those offsets have a known result.
     */
    private val rom = ByteArray(4096) { (it * 7).toByte() }.also {
        "POKEMON EMER".toByteArray().copyInto(it, 0xA0)
        "BPEE".toByteArray().copyInto(it, 0xAC)
    }

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File =
        File(dir, name).also { f ->
            ZipOutputStream(f.outputStream()).use { z ->
                entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
            }
        }

    @Test
    fun readsTheRomInsideAZip() {
        val archive = zip("Emerald.zip", "readme.txt" to "hi".toByteArray(), "sub/Emerald (U).gba" to rom)
        assertTrue(RomArchive.isArchive(archive))
        assertEquals("gba", RomArchive.romEntry(archive)?.extension)
        assertEquals(4096L, RomArchive.romSize(archive))
        assertEquals("BPEE", String(RomArchive.readAt(archive, 0xAC, 4)!!))
        // A read running past the end comes back short.
        assertEquals(96, RomArchive.readAt(archive, 4000, 512)!!.size)
        assertArrayEquals(rom, RomArchive.open(archive).use { it.readBytes() })
        // The name comes from the entry inside, with its folder and extension dropped, not from
        // Emerald.zip.
        assertEquals("Emerald (U)", RomArchive.baseName(archive))
        val cache = File(dir, "cache")
        val unpacked = RomArchive.playable(archive, cache)!!
        assertArrayEquals(rom, unpacked.readBytes())
        // A second call with the same cache gives back the same file as the first.
        assertEquals(unpacked, RomArchive.playable(archive, cache))
    }

    @Test
    fun readsA7zAndRefusesAnArchiveWithoutRom() {
        val seven = File(dir, "Game.7z")
        SevenZOutputFile(seven).use { z ->
            z.putArchiveEntry(z.createArchiveEntry(File(dir, "x"), "Game.nds").also { it.size = rom.size.toLong() })
            z.write(rom)
            z.closeArchiveEntry()
        }
        assertEquals("nds", RomArchive.romEntry(seven)?.extension)
        assertArrayEquals(rom.copyOfRange(10, 30), RomArchive.readAt(seven, 10, 20))
        // A zip holding only a text file has no ROM entry, so the lookup, the read and the extract
        // each give null.
        val empty = zip("notes.zip", "a.txt" to ByteArray(3))
        assertNull(RomArchive.romEntry(empty))
        assertNull(RomArchive.readAt(empty, 0, 4))
        assertNull(RomArchive.extract(empty, File(dir, "out.gba")))
        // A plain ROM file is read as it is, and has no playable copy.
        val plain = File(dir, "plain.gba").also { it.writeBytes(rom) }
        assertNull(RomArchive.playable(plain, dir))
        assertEquals("BPEE", String(RomArchive.readAt(plain, 0xAC, 4)!!))
    }
}
