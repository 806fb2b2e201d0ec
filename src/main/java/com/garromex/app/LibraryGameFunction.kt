/*
 * Exposes the activity's libraryGame lookup as a (File) -> LibraryGame function value.
 */
package com.garromex.app

import com.garromex.app.companion.ui.LibraryGame
import java.io.File

internal class LibraryGameFunction(
    private val activity: LibraryActivity,
) : (File) -> LibraryGame {
    override fun invoke(rom: File): LibraryGame = activity.libraryGame(rom)
}
