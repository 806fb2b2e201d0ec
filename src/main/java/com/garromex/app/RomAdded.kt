package com.garromex.app

import android.content.Context

import com.garromex.app.companion.LibraryAddedDates
import com.garromex.app.companion.LibraryAddedFiles

import java.io.File

import okio.Path.Companion.toOkioPath

/**
 * When each game landed in the library, keyed by path. Backed by the shared
 * [LibraryAddedFiles]/`LibraryAddedDates`, stored in the app's files directory.
 */
internal object RomAdded {
    /** How long a freshly added game carries the library's "new" marker. */
    const val NEW_FOR_MILLIS = 24L * 60 * 60 * 1000

    /**
     * When set, this is used in place of the app's files directory, and the context is then never
     * touched.
     */
    internal var dirOverride: File? = null

    /**
     * The context may be null only while dirOverride is set. Otherwise the !! throws a
     * NullPointerException.
     */
    internal fun forContext(context: Context?) =
        LibraryAddedFiles.at((dirOverride ?: context!!.applicationContext.filesDir).toOkioPath())

    /** The whole timeline at once, shared by a render pass over many rows. */
    fun all(context: Context?) = forContext(context).all()

    /**
     * Stamps the [roms] that just arrived; [initial] is handed on to the
     * timeline. Failures are ignored.
     */
    fun record(context: Context?, roms: List<File>, initial: Boolean, now: Long = System.currentTimeMillis()) {
        // runCatching also swallows that NullPointerException, so recording with a null context
        // and no override does nothing.
        runCatching {
            forContext(context).record(roms.map { it.absolutePath }, initial, now)
        }
    }

    /** Drops a game's stamp. Failures are ignored. */
    fun forget(context: Context?, rom: File) {
        runCatching { forContext(context).forget(rom.absolutePath) }
    }

    /** Reads the timeline again. */
    internal fun reload() = LibraryAddedFiles.reload()

    /**
     * Unlike record and forget, this does not catch failures. Its callers see the exception.
     */
    fun addedAt(context: Context?, rom: File) = forContext(context).addedAt(rom.absolutePath)

    fun isNew(context: Context?, rom: File, now: Long = System.currentTimeMillis()) = forContext(context).isNew(rom.absolutePath, now)
}
