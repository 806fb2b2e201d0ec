/*
 * Runs a Gen 3 trade between two saves built in memory through SaveFileEdits.commitBoth, then
 * checks the disk. The mon must have left A's box and reached B's. A's bytes from before the trade
 * must be its single backup. B's resume state must be gone, with a fresh-boot file in its place.
 * game puts each save where SavesLocation.saveFor places it for that ROM, so commitBoth needs only
 * the ROM to find it.
 */
package com.garromex.app

import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.TradeSide
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Gen 3 saves made here, edited and committed through the save editor's door to the disk. */
@RunWith(RobolectricTestRunner::class)
class SaveFileEditsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)

    /** A ROM of a game never played here (no states folder yet) and its save on disk. */
    private fun game(name: String, save: ByteArray): Pair<File, File> {
        val rom = File(context.filesDir, "$name.gba").apply { writeBytes(name.toByteArray()) }
        // Parent folders are created first, because saveFor only names the file.
        val file = SavesLocation.saveFor(context, prefs, rom).apply { parentFile!!.mkdirs(); writeBytes(save) }
        return rom to file
    }

    /**
     * Uses the Failed reason as the assert message, so a failed commit says why.
     */
    private fun written(r: SaveFileEdits.Result) =
        assertTrue((r as? SaveFileEdits.Result.Failed)?.reason ?: "", r is SaveFileEdits.Result.Written)

    @Test
    fun aTradeBetweenTwoSavesMovesTheMonOnDisk() {
        val bytesA = Gen3TestSaves.open(Gen3TestSaves.blankSave()).apply { putRecord(BoxSlot(0, 0), Gen3TestSaves.record(25)) }.build()
        val bytesB = Gen3TestSaves.blankSave()
        val (romA, saveA) = game("Red", bytesA)
        val (romB, saveB) = game("Green", bytesB)
        val a = TradeSide("A", Gen3TestSaves.open(bytesA), "BPRE")
        val b = TradeSide("B", Gen3TestSaves.open(bytesB), "BPRE")
        // B's resume state, in the states folder the settings name, must not outlive the trade.
        prefs.statesDir = File(context.filesDir, "my-states").path
        // The states folder is keyed by the ROM's CRC32, so this names the same folder commitBoth
        // clears for B.
        val states = SaveStates.of(context, SaveStates.crc32(romB), prefs).files
        File(states.directory.toString()).mkdirs()
        File(states.resumeFile.toString()).writeBytes(byteArrayOf(1))
        // Moves the mon from A's box 0, slot 0 into B's box 0, slot 3. This changes only the two
        // in-memory editors, so the disk is untouched until commitBoth.
        a.rules.send(a, MonRef.Pc(BoxSlot(0, 0)), b, MonRef.Pc(BoxSlot(0, 3)))

        // Each Edit pairs a ROM with its save's bytes as first read and as edited.
        written(SaveFileEdits.commitBoth(context, prefs,
            SaveFileEdits.Edit(romA, bytesA, a.editor.build()), SaveFileEdits.Edit(romB, bytesB, b.editor.build())))

        assertTrue(Gen3TestSaves.open(saveA.readBytes()).data.mon(BoxSlot(0, 0)).isEmpty)
        assertEquals(25, Gen3TestSaves.open(saveB.readBytes()).data.mon(BoxSlot(0, 3)).species)
        // single fails unless exactly one backup of A exists.
        assertArrayEquals(bytesA, SaveBackups.list(saveA).single().readBytes())
        assertFalse(File(states.resumeFile.toString()).exists())
        assertTrue(File(states.freshBootFile.toString()).exists())
    }
}
