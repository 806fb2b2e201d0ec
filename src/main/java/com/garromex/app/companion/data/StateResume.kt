/*
 * Decides whether to save or reload a resume state. A fresh-boot marker file blocks restore until
 * the next successful save. Reading, writing and save matching are injected callbacks, and save
 * and restore turn any exception into false.
 */
package com.garromex.app.companion.data

import okio.Path

/** "Resume last save" decision logic. */
class StateResume(
    private val files: StateFiles,
    private val write: (Path) -> Boolean,
    private val read: (Path) -> Boolean,
    private val matchesSave: (Path) -> Int,
    private val enabled: () -> Boolean = { true },
    private val snapshot: () -> ByteArray? = { null },
    private val loaded: (Path) -> Unit = {},
    private val rejected: ((Path, Int) -> Unit)? = null,
) {
    // The fresh-boot marker is deleted only after writeState succeeds, so a failed write keeps
    // restore blocked.
    fun save(): Boolean = runCatching {
        if (!enabled()) startFresh().let { true }
        else files.writeState(files.resumeFile, write, snapshot = snapshot()).also { ok ->
            if (ok) files.freshBootFile.delete()
        }
    }.getOrDefault(false)

    fun restore(source: Path? = null): Boolean = runCatching {
        if (!enabled() || files.freshBootFile.isFile) return@runCatching false
        val from = source ?: files.latestResumeSource() ?: return@runCatching false
        val match = matchesSave(from)
        // Only match codes 1 and -1 are accepted; an accepted match whose read fails also falls
        // through to the rejection branches.
        if ((match == 1 || match == -1) && read(from)) {
            loaded(from)
            true
        } else if (rejected != null) {
            rejected.invoke(from, match)
            false
        } else {
            // A rejected resumeFile is moved to resume.replaced, while any other rejected source
            // is left in place.
            if (from == files.resumeFile) files.moveState(from, files.directory.resolve("resume.replaced"))
            false
        }
    }.getOrDefault(false)

    fun startFresh() {
        StateResume.startFresh(files)
    }

    companion object {
        /**
         * Copies the newest source into resumeFile without any match check; returns null if the
         * marker exists or no source is found.
         */
        fun stage(files: StateFiles): Path? {
            if (files.freshBootFile.isFile) return null
            val source = files.latestResumeSource() ?: return null
            if (source != files.resumeFile) files.copyState(source, files.resumeFile)
            return files.resumeFile
        }

        fun startFresh(files: StateFiles) {
            // Each step is caught on its own, so the removal still runs if writing the marker
            // fails.
            runCatching { files.freshBootFile.writeTextAtomically("fresh") }
            runCatching { files.removeState(files.resumeFile) }
        }
    }
}
