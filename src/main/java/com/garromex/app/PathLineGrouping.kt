/*
 * Lets grouping calls such as eachCount run over ROM files, keyed by their lowercased display
 * label.
 */
package com.garromex.app

import kotlin.collections.Grouping

/** Groups ROMs by their display label, compared case-insensitively. */
internal class PathLineGrouping(private val source: Iterable<java.io.File>, private val activity: LibraryActivity) :
  Grouping<java.io.File, String> {
  /**
   * Lowercasing puts labels such as "Tetris" and "TETRIS" under one key.
   */
  override fun keyOf(it: java.io.File): String = activity.romLabel(it).lowercase()

  override fun sourceIterator(): Iterator<java.io.File> = source.iterator()
}
