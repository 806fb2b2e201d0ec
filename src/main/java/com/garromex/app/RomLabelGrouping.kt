/*
 * Feeds files to Kotlin's Grouping operations such as eachCount or fold, keying each by the
 * activity's lowercased romLabel.
 */
package com.garromex.app

import java.io.File

import kotlin.collections.Grouping

/** Case-insensitive [romLabel] grouping. */
private class RomLabelGrouping(private val source: Iterable<File>, private val activity: LibraryActivity) : Grouping<File, String> {
    /**
     * Each call starts a fresh pass over the source.
     */
    override fun sourceIterator(): Iterator<File> = source.iterator()
    override fun keyOf(element: File): String = activity.romLabel(element).lowercase()
}
