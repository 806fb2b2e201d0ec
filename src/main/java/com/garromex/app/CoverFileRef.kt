/*
 * Turns the activity's coverFile call into a function from a ROM file to its cover file.
 */
package com.garromex.app

import java.io.File

private class CoverFileRef(
    private val receiver: LibraryActivity,
) : (File) -> File {
    override fun invoke(rom: File): File = receiver.coverFile(rom)
}
