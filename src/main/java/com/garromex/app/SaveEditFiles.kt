package com.garromex.app

import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.i18n.tr
import okio.FileSystem
import okio.Path
import kotlin.random.Random

/** A save file's read → backup → verified-write → reread-check → publish sequence. */
class SaveEditFiles(
    private val backup: (Path) -> Path?,
    private val writeSynced: (Path, ByteArray) -> Unit,
    /** Replaces [save] with the staged [tmp]. */
    private val publish: (tmp: Path, save: Path) -> Unit,
) {
    /**
     * expected is what the save must still hold before writing, and updated is what replaces it.
     */
    class Edit(val path: Path, val expected: ByteArray, val updated: ByteArray)

    sealed interface Result {
        class Written(val save: Path, val backup: Path) : Result
        class Failed(val reason: String) : Result
    }

    /**
     * Writes [edit]. With [states], the fresh-boot marker is set just before publishing; on success the
     * resume state is discarded, and if the save was left untouched the marker is put back as it was.
     */
    fun write(edit: Edit, states: (() -> StateFiles)? = null): Result = synchronized(lock) {
        // This is set only once beforePublish has run, meaning the marker was touched. While it
        // stays null, the marker is left alone.
        var opened: StateFiles? = null
        var previousMarker: ByteArray? = null
        val result = writeLocked(edit) {
            if (states != null) {
                val files = states()
                val freshBootFile = files.freshBootFile
                previousMarker = if (FileSystem.SYSTEM.exists(freshBootFile)) freshBootFile.readBytes() else null
                replaceMarker(freshBootFile, FRESH)
                opened = files
            }
        }
        val files = opened
        if (files != null) {
            if (result is Result.Written) {
                discardResume(files)
            } else if (edit.path.matches(edit.expected)) {
                // A failed marker restore is ignored, and the write's result stands.
                runCatching {
                    val previous = previousMarker
                    if (previous == null) {
                        FileSystem.SYSTEM.delete(files.freshBootFile)
                    } else {
                        replaceMarker(files.freshBootFile, previous)
                    }
                }
            }
        }
        result
    }

    internal fun finishFresh(states: StateFiles) {
        replaceMarker(states.freshBootFile, FRESH)
        discardResume(states)
    }

    private fun discardResume(states: StateFiles) {
        runCatching { states.removeState(states.resumeFile) }
    }

    /** Stages [bytes], checks them and moves them over [path]. */
    private fun replaceMarker(path: Path, bytes: ByteArray) {
        // This throws on a path without a parent or when the staged bytes don't read back. Inside
        // write, that aborts before publishing.
        val tmp = stagedPath(path.parent!!, path.name)
        try {
            FileSystem.SYSTEM.createDirectories(path.parent!!)
            writeSynced(tmp, bytes)
            check(tmp.matches(bytes))
            FileSystem.SYSTEM.atomicMove(tmp, path)
        } finally {
            removeStaged(tmp)
        }
    }

    /** Writes [b] then [a]; if [a] fails, [b] is put back to the bytes it held before. */
    fun writeBoth(a: Edit, b: Edit): Result = synchronized(lock) {
        // Writing one path twice would leave only a's bytes there and spoil b's rollback.
        if (a.path == b.path) return Result.Failed(tr("Both games use the same save file"))
        val first = writeLocked(b)
        if (first !is Result.Written) return first
        val second = writeLocked(a)
        // Only Failed rolls b back; Written passes straight through.
        if (second !is Result.Failed) return second
        val tmp = stagedPath(b.path.parent!!, b.path.name)
        return try {
            // Only restored while the backup still holds the original bytes and the save still holds the edit.
            val restored = first.backup.matches(b.expected) && restore(tmp, b.path, b.expected, b.updated)
            if (restored) second else restorationFailed(first.backup)
        } finally {
            removeStaged(tmp)
        }
    }

    /**
     * [beforePublish] runs after the staged copy is verified and the save is rechecked, but before
     * publication; if it fails, nothing is published.
     */
    private fun writeLocked(edit: Edit, beforePublish: () -> Unit = {}): Result {
        val parent = edit.path.parent ?: return Result.Failed(tr("Can't write the save to {0}", edit.path.toString()))

        val current = runCatching { edit.path.readBytes() }.getOrElse {
            return Result.Failed(tr("Can't read the save {0}", edit.path.toString()))
        }
        // Nothing is backed up or staged when the save differs from what the caller opened.
        if (!current.contentEquals(edit.expected)) return changed()

        // The backup is reread so an incomplete one is never relied on.
        val backup = runCatching { backup(edit.path) }.getOrNull()?.takeIf { it.matches(current) }
            ?: return Result.Failed(tr("Can't back up the save in {0} - nothing was changed", parent.toString()))

        // The staged file is removed on every path out.
        val tmp = stagedPath(parent, edit.path.name)
        return try {
            if (runCatching { writeSynced(tmp, edit.updated) }.isFailure || !tmp.matches(edit.updated)) {
                return Result.Failed(tr("Can't write the save to {0}", parent.toString()))
            }
            // The save is checked again after staging and again after beforePublish, so a change
            // made meanwhile is never overwritten.
            if (!edit.path.matches(current)) return changed()
            if (runCatching(beforePublish).isFailure) return Result.Failed(tr("Can't write the save to {0}", parent.toString()))
            if (!edit.path.matches(current)) return changed()

            if (runCatching { publish(tmp, edit.path) }.isFailure) {
                return Result.Failed(tr("Can't write the save to {0}", parent.toString()))
            }
            // Reread the published save to confirm it.
            if (edit.path.matches(edit.updated)) {
                Result.Written(edit.path, backup)
            } else {
                // Already replaced; a restore failure is reported, not quietly dropped.
                if (restore(tmp, edit.path, current)) {
                    Result.Failed(tr("The save didn't read back as written - the backup was put back"))
                } else {
                    restorationFailed(backup)
                }
            }
        } finally {
            removeStaged(tmp)
        }
    }

    private fun restore(tmp: Path, save: Path, original: ByteArray, still: ByteArray? = null): Boolean =
        runCatching {
            writeSynced(tmp, original)
            // With still, the save is only overwritten while it holds exactly those bytes, so a
            // later change isn't replaced.
            if (tmp.matches(original) && (still == null || save.matches(still))) {
                publish(tmp, save)
                save.matches(original)
            } else {
                false
            }
        }.getOrDefault(false)

    /**
     * This is a random 64-bit suffix in hex. toULong avoids a minus sign, so -1 gives
     * ffffffffffffffff.
     */
    private fun stagedPath(dir: Path, name: String): Path =
        dir.resolve("$name.edit-${Random.nextLong().toULong().toString(16)}.tmp")

    private fun removeStaged(tmp: Path) {
        runCatching { FileSystem.SYSTEM.delete(tmp) }
    }

    private fun restorationFailed(backup: Path) =
        Result.Failed(tr("Couldn't restore the previous save. Its backup is {0}", backup.toString()))

    private fun changed() =
        Result.Failed(tr("The save changed since it was opened - open it again"))

    /**
     * A read failure counts as a mismatch.
     */
    private fun Path.matches(expected: ByteArray): Boolean =
        runCatching { readBytes().contentEquals(expected) }.getOrDefault(false)

    companion object {
        // Shared by every instance so edits never overlap.
        private val lock = Any()
        private val FRESH = "fresh".encodeToByteArray()
    }
}
