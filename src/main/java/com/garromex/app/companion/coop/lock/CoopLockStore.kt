package com.garromex.app.companion.coop.lock

import com.garromex.app.companion.coop.replaceFile
import com.garromex.app.companion.coop.writeDurably
import java.io.IOException
import kotlin.time.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Remembers which duos turned the lock on. One entry per own trainer.
 *
 * Written through the shared coop file helpers (`replaceFile` and
 * `writeDurably`).
 */
class CoopLockStore(
    private val file: Path,
) {
    // Writes rebuild the whole file from what was read, so a failed read blocks
    // them rather than letting them erase what's on disk.

    private val lock = Any()

    /** Is the lock on for this exact duo? */
    fun isLocked(
        own: String,
        partner: String,
    ): Boolean = synchronized(lock) { load().any { it.own == own && it.partner == partner } }

    /** Records the lock on, and drops any other duo this trainer had. */
    fun lock(
        own: String,
        partner: String,
    ) = synchronized(lock) {
        // Dropping every entry for this trainer before adding keeps one entry per own trainer.
        val kept = loadForWrite().filterNot { it.own == own }
        store(kept + Entry(own, partner, Clock.System.now().toEpochMilliseconds()))
    }

    /** Drops this trainer's entry, whichever duo it was. */
    fun unlock(own: String) =
        synchronized(lock) {
            val kept = loadForWrite()
            // Writes only when there is an entry to drop, so unlocking an unknown trainer never
            // creates or rewrites the file.
            if (kept.any { it.own == own }) store(kept.filterNot { it.own == own })
        }

    /** What to write from. Throws instead of deriving one from a failed read.
     *
     * load() records blocked before returning, so the caller doesn't need to. */
    private fun loadForWrite(): List<Entry> {
        val entries = load()
        if (blocked) {
            throw java.io.IOException(
                "the locks file can't be read, so it won't be overwritten",
            )
        }
        return entries
    }

    /**
     * Set when the last load couldn't read the file, or couldn't move an
     * unparseable one aside. A missing file is not a failure.
     */
    private var blocked = false

    private fun load(): List<Entry> {
        // Reset on every load, so a later good read lifts the block.
        blocked = false
        val text =
            try {
                val meta = fs.metadataOrNull(file)
                // A missing path, or one that isn't a regular file, reads as empty without
                // blocking writes.
                if (meta == null || !meta.isRegularFile) return emptyList()
                fs.read(file) { readUtf8() }
            } catch (e: IOException) {
                blocked = true
                return emptyList()
            }
        return try {
            // A non-array, a bad number, or invalid JSON all throw IllegalArgumentException,
            // handled below.
            Json.parseToJsonElement(text).jsonArray.map { element ->
                val o = element.jsonObject
                Entry(
                    own = o.getValue("own").jsonPrimitive.content,
                    partner = o.getValue("partner").jsonPrimitive.content,
                    since = o.getValue("since").jsonPrimitive.long,
                )
            }
        } catch (e: IllegalArgumentException) {
            // Contents that don't parse are moved aside rather than overwritten.
            keepAside()
        } catch (e: NoSuchElementException) {
            // getValue throws this when an entry lacks own, partner or since.
            keepAside()
        }
    }

    private val fs: FileSystem = FileSystem.SYSTEM

    // A path next to the locks file, with the suffix appended to its name.
    private fun sibling(suffix: String): Path =
        file.parent?.resolve(file.name + suffix) ?: (file.name + suffix).toPath()

    private fun keepAside(): List<Entry> {
        val result =
            runCatching {
                var aside = sibling(".bad")
                var n = 1
                // Takes the first free name: .bad, then .bad.1, .bad.2 and so on, so earlier
                // copies are never overwritten.
                while (fs.exists(aside)) {
                    aside = sibling(".bad.$n")
                    n++
                }
                replaceFile(file, aside)
            }
        // After a successful move the file is gone, so the next write starts fresh; a failed move
        // keeps writes blocked.
        blocked = result.isFailure
        return emptyList()
    }

    /** Writes a temporary sibling durably, then replaces the file with it. */
    private fun store(entries: List<Entry>) {
        // The temporary file is written beside the target, so its directory must exist first.
        file.parent?.let { fs.createDirectories(it) }
        val json =
            JsonArray(
                entries.map { e ->
                    buildJsonObject {
                        put("own", e.own)
                        put("partner", e.partner)
                        put("since", e.since)
                    }
                },
            )
        val tmp = sibling(".tmp")
        writeDurably(tmp, json.toString().encodeToByteArray())
        // The replace happens only after the full write, so a failure before it leaves the old
        // file in place.
        replaceFile(tmp, file)
    }

    /** [since] is when the lock was recorded, in epoch milliseconds. */
    private data class Entry(
        val own: String,
        val partner: String,
        val since: Long,
    )
}
