/*
 * Turns the activity's launcherFacts call into a function from a ROM file to its LauncherFacts.
 */
package com.garromex.app

import java.io.File

private class LauncherFactsRef(
    private val receiver: LibraryActivity,
) : (File) -> LauncherFacts {
    override fun invoke(rom: File): LauncherFacts = receiver.launcherFacts(rom)
}
