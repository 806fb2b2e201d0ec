package com.garromex.app

import android.content.Context
import android.util.Log
import java.io.File

/**
 * The single answer to "where do garromex's files live on this device".
 */
internal object AppStorage {

    /**
     * A file with this name *inside the internal files directory* forces
     * the internal folder. It is also written when the external folder
     * couldn't be made, so later runs go straight to the internal folder.
     */
    const val MARKER = "storage-internal"

    // Chosen once per process.
    @Volatile
    private var chosen: File? = null

    /** The directory files are stored in and shared from, created if needed. */
    fun root(context: Context): File {
        // synchronized so that concurrent callers settle on one folder.
        return chosen ?: synchronized(this) {
            chosen ?: run {
                // A thrown exception is treated like a null result, meaning no external folder.
                val external = runCatching { context.getExternalFilesDir(null) }
                    .getOrNull()
                val internal = context.filesDir

                val folder = choose(external, internal)
                if (folder != external) {
                    Log.w(
                        "garromex/storage",
                        "external files folder $external unusable: files go to $folder",
                    )
                }
                // Set inside the lock, so the unlocked read above sees either null or the final
                // folder.
                folder.also { chosen = it }
            }
        }
    }

    internal fun choose(external: File?, internal: File): File {
        val forced = File(internal, MARKER).isFile
        // mkdirs() answers false both when the folder cannot be made and
        // when it already exists, so the directory is asked first.
        val usable = external != null &&
            !forced &&
            (external.isDirectory || external.mkdirs())
        if (usable) return external
        // A null external folder writes no marker, so a later run tries external again; only a
        // failed mkdirs is recorded.
        if (external != null && !forced) {
            // Record the failure in the marker file. Best-effort: errors
            // while writing it are ignored.
            runCatching {
                // The internal folder may not exist yet, and writeText needs its parent.
                internal.mkdirs()
                File(internal, MARKER).writeText("$external couldn't be made\n")
            }
        }
        return internal
    }
}
