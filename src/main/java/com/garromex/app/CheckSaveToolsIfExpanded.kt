package com.garromex.app

import java.io.File

/** Checks save tool availability for [rom] only when the options menu is
 *  expanded. */
internal suspend fun LibraryActivity.checkSaveToolsIfExpanded(
  expanded: Boolean,
  rom: File,
) { if (expanded) checkSaveTools(rom) }
