package com.garromex.app.cloud

import android.content.Context
import com.garromex.app.RomIdentity
import java.io.File

/**
 * Cache of ROM-path → cloud key (sha1).
 *
 * The key is the ROM's SHA1. It is hashed once, stored by path, and only
 * recomputed when the file's size or mtime no longer match the stored entry.
 */
object CloudKeys {

    /**
     * The mtime and size recorded when the hash was taken; a mismatch on either forces a rehash.
     */
    private class Entry(val size: Long, val modified: Long, val sha1: String)

    private lateinit var file: File
    private var entries: HashMap<String, Entry>? = null

    @Synchronized
    private fun all(context: Context): HashMap<String, Entry> = entries ?: HashMap<String, Entry>().also { map ->
        file = File(context.applicationContext.filesDir, "cloud-keys.tsv")
        runCatching {
            file.forEachLine { line ->
                val f = line.split('\t')
                // A line with the wrong field count is skipped, but a non-numeric size or mtime
                // throws and ends the read, keeping only earlier entries.
                if (f.size == 4) map[f[0]] = Entry(f[1].toLong(), f[2].toLong(), f[3])
            }
        }
        entries = map
    }

    /** The cached key for a ROM, without ever hashing the file. */
    @Synchronized
    fun cached(context: Context, rom: File): String? =
        all(context)[rom.absolutePath]?.takeIf {
            it.size == rom.length() && it.modified == rom.lastModified()
        }?.sha1

    /** The key, computing it only when the file looks new or changed. */
    fun of(context: Context, rom: File): String? {
        // Hashing runs outside the lock, so two callers may both hash the same ROM.
        cached(context, rom)?.let { return it }
        val sha = RomIdentity.sha1(rom)?.lowercase() ?: return null
        synchronized(this) {
            all(context)[rom.absolutePath] = Entry(rom.length(), rom.lastModified(), sha)
            runCatching {
                // Append-only, so a path can repeat in the file; on reload the last line wins.
                file.appendText("${rom.absolutePath}\t${rom.length()}\t${rom.lastModified()}\t$sha\n")
            }
        }
        return sha
    }
}
