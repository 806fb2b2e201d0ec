package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

/** The DS move sidecars as NdsArt leaves them in the art folder, read for the running game. */
class DsMoveStatsTest {
    private val filesDir = RomArt.filesDir
    private val game = activeGame

    @After
    fun restore() { RomArt.filesDir = filesDir; activeGame = game }

    @Test
    fun readsTheRunningGamesMoveEffectRows() {
        RomArt.filesDir = Files.createTempDirectory("art").toFile().apply { deleteOnExit() }.toOkioPath()
        val dir = RomArt.dir() / "nds" / "black"
        FileSystem.SYSTEM.createDirectories(dir)
        // Move 1: accuracy 100, 20 PP, priority -6; effect 29, two to five hits, 25 % recoil.
        FileSystem.SYSTEM.write(dir / "moves.bin") { write(byteArrayOf(0, 0, 0, 0, 100, 20, -6, 0)) }
        FileSystem.SYSTEM.write(dir / "moves_effects.bin") { write(byteArrayOf(0, 0, 0, 0, 29, 0, 0x52, -25)) }
        activeGame = GameKind.WHITE
        assertTrue(DsMoveStats.load())
        val row = DsMoveStats.effect(1)!!
        assertEquals(Triple(29, 0x52, -25), Triple(row.number, row.hits, row.drain))
        assertNull(DsMoveStats.effect(2))
        assertEquals(MoveStats("", 100, 20, 0, -6), DsMoveStats.stats(1))
        assertNull(DsMoveStats.stats(2))
        // Another game's rows do not carry over.
        activeGame = GameKind.PLATINUM
        assertFalse(DsMoveStats.known())
        assertFalse(DsMoveStats.load())
    }
}
