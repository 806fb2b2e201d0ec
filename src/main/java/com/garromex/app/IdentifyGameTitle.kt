package com.garromex.app

import java.io.File

/** Identifies the game title of a single ROM file. */
internal suspend fun identifyGameTitle(context: GarroMexActivity, file: File): Boolean {
  // Wraps the single file in a one-element list; the result is identify's Boolean.
  return GameTitles.identify(context, listOf(file))
}
