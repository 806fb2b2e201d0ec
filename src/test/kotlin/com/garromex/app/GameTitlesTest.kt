/*
 * Tests GameTitles and GameTitleCatalog: reading a ROM header to record its platform, choosing the
 * label shown for a game (a stored rename first, otherwise a tidied file name), and marking
 * randomized games by a seed in the name. The files sit in one cache directory shared by all tests
 * and are never deleted.
 */
package com.garromex.app

import org.robolectric.RuntimeEnvironment
import com.garromex.app.companion.data.RomCategory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameTitlesTest {
    private val context: android.content.Context = RuntimeEnvironment.getApplication()
    private val dir = File(context.cacheDir, "titles").apply { mkdirs() }

    /**
     * A fixed byte pattern at 0x104 and one byte at 0x143; the tests expect identify to record
     * this header as RomCategory.GBC.
     */
    private fun gbc(name: String) = File(dir, name).apply {
        writeBytes(ByteArray(0x200).also { b ->
            byteArrayOf(0xCE.toByte(), 0xED.toByte(), 0x66, 0x66).copyInto(b, 0x104)
            b[0x143] = 0x80.toByte()
        })
    }

    @Test
    fun identifiesAHeaderAndLabelsTheGame() {
        val rom = gbc("042 - Pokemon_Crystal_(U)_[C][!].gbc")
        // Before identify has run, nothing is recorded and platform returns null.
        assertNull(GameTitles.platform(context, rom))
        // identify returns true only when it records something new.
        assertTrue(GameTitles.identify(context, listOf(rom)))
        assertEquals(RomCategory.GBC, GameTitles.platform(context, rom))
        // Identified once: a second pass has nothing new to record.
        assertFalse(GameTitles.identify(context, listOf(rom)))
        val prefs = Prefs(context)
        assertEquals("Pokemon Crystal", GameTitles.label(context, prefs, rom))
        prefs.setRomDisplayName(rom.name, "My Crystal")
        assertEquals("My Crystal", GameTitles.label(context, prefs, rom))
        // defaultLabel ignores the stored rename that label now returns.
        assertEquals("Pokemon Crystal", GameTitles.defaultLabel(context, rom))
    }

    @Test
    fun fileNamesAreTidiedByTheCatalogRules() {
        assertEquals("165-Red", GameTitleCatalog.tidy("165-Red"))
        // A trailing " - (v2)" is stripped, but a name made only of a bracketed tag is kept, and a
        // number prefix joined by a dash without spaces stays.
        assertEquals("Red", GameTitleCatalog.tidy("Red - (v2)"))
        assertEquals("(Beta)", GameTitleCatalog.tidy("(Beta)"))
        assertEquals("42", GameTitleCatalog.seedIn("Red SEED_42"))
        // SEED_42 yields "42" regardless of case; seed42 glued to the text yields null.
        assertNull(GameTitleCatalog.seedIn("Red_seed42"))
        assertEquals("", GameTitleCatalog.label({ "x" }, rename = ""))
        assertTrue(GameTitleCatalog.isRandomizedTitle(GameTitleCatalog.randomizedTitle(null, "Red")))
    }

    @Test
    fun aChangedFileIsIdentifiedAgainAndASeedMarksItRandomized() {
        val rom = File(dir, "Red seed-42.gba").apply { writeBytes(ByteArray(0x200)) }
        GameTitles.identify(context, listOf(rom))
        assertEquals(RomCategory.GBA, GameTitles.platform(context, rom))
        assertTrue(GameTitles.isRandomized(context, rom))
        // New contents with a different length; the platform recorded earlier no longer applies
        // until identify runs again.
        rom.writeBytes(gbc("x.gbc").readBytes() + ByteArray(16))
        assertNull(GameTitles.platform(context, rom))
        assertTrue(GameTitles.identify(context, listOf(rom)))
        assertEquals(RomCategory.GBC, GameTitles.platform(context, rom))
    }
}
