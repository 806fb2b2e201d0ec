package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * The companion's view kept beside a save state: [keep] stores the view shown when the state at a
 * path was written, and [read] gives it back after that state loads, so the companion shows the
 * saved game at once instead of the one before the load. An entry holds only while the file at its
 * path is the one it was kept for (same size and modification time).
 */
object SnapshotCache {
    private class Entry(val size: Long?, val modified: Long?, val view: SnapshotView)

    private val entries = HashMap<Path, Entry>()

    fun keep(path: Path, view: SnapshotView) {
        val meta = FileSystem.SYSTEM.metadataOrNull(path) ?: return
        synchronized(entries) { entries[path] = Entry(meta.size, meta.lastModifiedAtMillis, view) }
    }

    fun read(path: Path): SnapshotView? {
        val meta = FileSystem.SYSTEM.metadataOrNull(path)
        return synchronized(entries) {
            val entry = entries[path] ?: return null
            if (meta != null && entry.size == meta.size && entry.modified == meta.lastModifiedAtMillis) entry.view
            else {
                entries.remove(path)
                null
            }
        }
    }
}
