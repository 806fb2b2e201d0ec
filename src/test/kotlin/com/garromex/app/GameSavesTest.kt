package com.garromex.app

import com.garromex.app.companion.data.StateFiles
import java.io.File
import java.nio.file.Files
import okio.Buffer
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameSavesTest {
    private val dir: File = Files.createTempDirectory("game").toFile()

    /** A save laid down over the game's sets its resume state aside, so the game boots from it; a game with no save exports nothing. */
    @Test
    fun anImportedSaveBootsTheGameFreshAndAMissingSaveIsNotExported() {
        val save = File(dir, "Emerald.sav").also { it.writeBytes(ByteArray(128) { 1 }) }
        val states = StateFiles(File(dir, "states/0badf00d").toOkioPath())
        File(dir, "states/0badf00d").mkdirs()
        File(dir, "states/0badf00d/resume").writeBytes(byteArrayOf(5))

        GameSaves.load(save.toOkioPath(), ByteArray(128) { 2 }) { states } as GameSaves.Result.Loaded

        assertFalse(File(dir, "states/0badf00d/resume").exists())
        assertTrue(File(dir, "states/0badf00d/fresh_boot").isFile)
        assertTrue(GameSaves.export(File(dir, "none.sav").toOkioPath(), Buffer()) is GameSaves.ExportResult.Missing)
    }
}
