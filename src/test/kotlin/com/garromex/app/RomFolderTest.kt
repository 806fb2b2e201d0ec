/*
 * Checks that RomFolder.scan walks a linked folder and its subfolders for ROMs. The scan leaves
 * out a text file and a dot-named file. libraryRoms further drops paths listed in hiddenRoms.
 * isLinked holds for a file under a linked folder but not for one in the imported folder.
 */
package com.garromex.app

import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Waits: RomFolder needs CompanionSupport (its verdicts), whose RomSupportClassifier needs TelemetrySampler. */
@RunWith(RobolectricTestRunner::class)
class RomFolderTest {
    private val context: android.content.Context = RuntimeEnvironment.getApplication()

    @Test
    fun aScanListsTheRomsOfTheLinkedFoldersLessHiddenOnes() {
        val linked = File(context.cacheDir, "linked").apply { mkdirs() }
        val a = File(linked, "A.gba").apply { writeBytes(ByteArray(512)) }
        val b = File(File(linked, "sub").apply { mkdirs() }, "B.nds").apply { writeBytes(ByteArray(512)) }
        File(linked, "notes.txt").writeText("x")
        // It is left out by its leading dot, not by hiddenRoms, since hiddenRoms is still empty
        // here.
        File(linked, ".hidden.gba").writeBytes(ByteArray(8))
        val prefs = Prefs(context).apply { romsFolders = listOf(linked.absolutePath) }
        assertEquals(setOf(a, b), RomFolder.scan(context, prefs).toSet())
        assertTrue(RomFolder.isLinked(prefs, b))
        assertFalse(RomFolder.isLinked(prefs, File(RomFolder.importedDir(context), "C.gba")))
        // Hiding by absolute path drops A from the library while B, found in the subfolder, stays.
        prefs.hiddenRoms = setOf(a.absolutePath)
        assertEquals(listOf(b), RomFolder.libraryRoms(context, prefs))
    }
}
