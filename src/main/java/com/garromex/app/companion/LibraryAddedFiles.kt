package com.garromex.app.companion

import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeTextAtomically

import okio.Path

/**
 * One record per library directory, stored as `rom-added.tsv` inside it.
 */
internal object LibraryAddedFiles {
    private val lock = Any()

    /**
     * There is one store per directory, so every caller for that directory shares one cache and
     * one lock.
     */
    private val stores = mutableMapOf<Path, LibraryAddedDates>()

    fun at(directory: Path): LibraryAddedDates = synchronized(lock) {
        stores.getOrPut(directory) {
            val file = directory.resolve("rom-added.tsv")
            LibraryAddedDates(
                // Read and write failures are swallowed: an unreadable record
                // reads as empty, and a failed write is skipped.
                read = {
                    if (!file.isFile) null
                    else try {
                        // Each line is id, millis and a flag. Lines without parseable millis are
                        // skipped, including the empty one after the final newline. A missing flag
                        // reads as not initial, and a repeated id keeps its last line.
                        file.readText().lineSequence().mapNotNull { line ->
                            val fields = line.split('\t')
                            val millis = fields.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
                            fields[0] to LibraryAddedDates.Entry(millis, fields.getOrNull(2) == "1")
                        }.toMap()
                    } catch (_: Throwable) { emptyMap() }
                },
                write = { all ->
                    try {
                        // An empty map writes an empty file, which later reads back as an
                        // existing, empty record.
                        file.writeTextAtomically(
                            all.entries.joinToString("") {
                                "${it.key}\t${it.value.millis}\t${if (it.value.initial) 1 else 0}\n"
                            },
                        )
                    } catch (_: Throwable) { }
                },
            )
        }
    }

    /** Drops the read cache of every store and forgets the stores. */
    fun reload() = synchronized(lock) {
        // Stores already handed out lose their caches too. The next at() call creates new stores.
        stores.values.forEach(LibraryAddedDates::reload)
        stores.clear()
    }
}
