package com.garromex.app

import com.garromex.app.companion.data.LibraryView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherStateTest {
    private val roms = (1..7).map { File("/roms/g$it.gba") }

    @Test
    fun dpadWalksTheShelfGridAndKeepsTheSelectionAcrossARefresh() {
        val shelf = LauncherState().apply {
            views = listOf(LibraryView.ALL, LibraryView.FAVORITES)
            columns = 3
            setGames(roms, prefer = "/roms/g5.gba")
        }
        assertEquals(roms[4], shelf.current)
        shelf.moveRow(1)
        // Below g5 there is no cell in the last row's column: the move lands on the last game.
        assertEquals(roms[6], shelf.current)
        shelf.moveRow(-1); shelf.moveRow(-1); shelf.moveRow(-1)
        // Up off the top row lifts the cursor to the view tabs.
        assertTrue(shelf.viewCursor)
        shelf.select(roms[1])
        shelf.setGames(roms.drop(1), prefer = null)
        assertEquals(roms[1], shelf.current)
    }
}
