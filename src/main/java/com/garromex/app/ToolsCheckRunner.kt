package com.garromex.app

import java.io.File

/** Run the save-tools check for the ROM once its options menu is expanded. */
private class ToolsCheckRunner(private val activity: LibraryActivity, private val expanded: Boolean, private val rom: File) {
    /**
     * Does nothing when collapsed; the check runs only for an expanded menu.
     */
    suspend fun run() { if (expanded) activity.checkSaveTools(rom) }
}
