package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.writeAtomically

import okio.Path

/**
 * Achievement badge images, kept as files in [dir] and decoded on demand.
 * A badge that isn't on disk yet is fetched once through [download].
 */
object AchievementBadges {

    /** Directory the badge files are saved in, or null while unset. */
    @Volatile
    var dir: Path? = null

    /**
     * Fetches a badge URL's bytes for a badge that isn't in [dir] yet.
     * Returns null when nothing can be fetched, which leaves that badge unresolved.
     */
    @Volatile
    var download: (String) -> ByteArray? = { null }

    /**
     * Memoizes successful loads for the process. Failed loads are not remembered,
     * so a badge that shows up on disk later is still picked up by a later call.
     */
    private val cache = LockedMap<String, ImageBitmap>()

    /** Icons already decoded this process, straight from memory, or null. */
    fun cached(url: String): ImageBitmap? = cache.get(url)

    /**
     * Decodes a badge's bytes from [dir], fetching them first if the file is missing.
     * Returns null if the badge can't be fetched or decoded.
     */
    fun load(url: String): ImageBitmap? {
        // The memo is consulted before dir, so an already loaded badge still returns while dir is
        // unset.
        cache.get(url)?.let { return it }
        val base = dir ?: return null
        // File name is the URL's last segment, reduced to safe characters.
        val name = url.substringAfterLast('/').filter { it.isLetterOrDigit() || it == '_' || it == '.' }
        // A URL ending in '/' or holding only filtered-out characters leaves no name, and
        // resolving it would point at the directory itself.
        if (name.isEmpty()) return null
        // For example, ".../gold-star.png" is saved as "goldstar.png".
        val path = base.resolve(name)
        // A file already on disk is never fetched again.
        if (!path.isFile) {
            // Fetch and write failures are swallowed, so a missing file just makes the decode
            // below return null.
            runCatching { download(url)?.let { path.writeAtomically(it) } }
        }
        // Only successful decodes are memoized.
        return runCatching { decodeImage(path.readBytes()) }.getOrNull()
            ?.also { cache.set(url, it) }
    }
}
