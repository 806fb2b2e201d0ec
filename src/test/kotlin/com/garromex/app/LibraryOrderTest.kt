/*
 * Checks two library helpers against Robolectric's application context: sortLibrary in LAST_PLAYED
 * order, and matchesSearch. In the order test, c was never played but is a favorite, so it comes
 * first. b (played at 300) then comes before a (played at 100).
 */
package com.garromex.app

import android.content.Context
import com.garromex.app.companion.LibrarySort
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryOrderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun lastPlayedOrderPinsFavoritesFirst() {
        val (a, b, c) = listOf("a.gba", "b.gba", "c.gba").map { File("/roms/$it") }
        val prefs = Prefs(context).apply {
            recordRomPlayed(a.absolutePath, 100)
            recordRomPlayed(b.absolutePath, 300)
            favoriteRoms = setOf(c.absolutePath)
        }
        assertEquals(listOf(c, b, a), sortLibrary(context, prefs, listOf(a, b, c), LibrarySort.LAST_PLAYED))
    }

    @Test
    fun searchNeedsEveryTermInTheLabelOrTheFileName() {
        // Terms may match in different strings ("quest" in the label, "gba" in the file name), and
        // "pokemon" matches the accented label.
        assertTrue(matchesSearch("pokemon red", listOf("Pokémon Red", "red.gba")))
        assertTrue(matchesSearch("quest gba", listOf("Daisy Quest", "daisy.gba")))
        assertFalse(matchesSearch("blue", listOf("Pokémon Red", "red.gba")))
    }
}
