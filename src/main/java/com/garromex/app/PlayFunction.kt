/*
 * Adapts the activity's play action into a (File) -> Unit function value.
 */
package com.garromex.app

import java.io.File

internal class PlayFunction(
    private val activity: LibraryActivity,
) : (File) -> Unit {
    override fun invoke(rom: File) = activity.play(rom)
}
