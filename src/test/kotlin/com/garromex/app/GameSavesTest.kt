package com.garromex.app

import com.garromex.app.companion.data.StateFiles
import java.io.File
import java.nio.file.Files
import okio.Buffer
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameSavesTest {
    private val dir: File = Files.createTempDirectory("game").toFile()

    @Test
    fun exportsAndImportsASave() {
        val save = File(dir, "Emerald.sav").also { it.writeBytes(ByteArray(128) { 1 }) }
        val out = Buffer()
        val exported = GameSaves.export(save.toOkioPath(), out)
        assertEquals(128L, (exported as GameSaves.ExportResult.Exported).bytes)
        assertArrayEquals(save.readBytes(), out.readByteArray())

        val states = StateFiles(File(dir, "states/0badf00d").toOkioPath())
        File(dir, "states/0badf00d").mkdirs()
        File(dir, "states/0badf00d/resume").writeBytes(byteArrayOf(5))
        val picked = ByteArray(128) { 2 }
        val loaded = GameSaves.load(save.toOkioPath(), picked) { states } as GameSaves.Result.Loaded
        assertArrayEquals(picked, save.readBytes())
        // The old save was backed up, and the game boots fresh from the imported one.
        assertArrayEquals(ByteArray(128) { 1 }, File(loaded.backup.toString()).readBytes())
        assertEquals(listOf(loaded.backup), GameSaves.backups(dir.toOkioPath(), "Emerald"))
        assertFalse(File(dir, "states/0badf00d/resume").exists())
        assertTrue(File(dir, "states/0badf00d/fresh_boot").isFile)

        assertTrue(GameSaves.export(File(dir, "none.sav").toOkioPath(), Buffer()) is GameSaves.ExportResult.Missing)
    }
}
