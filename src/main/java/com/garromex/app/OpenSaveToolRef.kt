/*
 * Turns the activity's openSaveTool call into a function that takes a ROM file and a SaveTool.
 */
package com.garromex.app

import java.io.File

private class OpenSaveToolRef(
    private val receiver: LibraryActivity,
) : (File, SaveTool) -> Unit {
    override fun invoke(rom: File, tool: SaveTool) = receiver.openSaveTool(rom, tool)
}
