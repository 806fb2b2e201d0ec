package com.garromex.app.companion.data

import okio.Path

/**
 * The save-state files of one game, all in its [directory]: slots `ss0`..`ss9`
 * with their `.png` screenshots, `resume`, `battle_retry`, per-turn states,
 * the undo copies and the fresh-boot marker. Every state may carry sidecar
 * files named by appending one of [sidecars] to its name; the first sidecar
 * holds the snapshot given when the state is written.
 */
class StateFiles(val directory: Path, private val sidecars: List<String> = listOf(".ra")) {
    val resumeFile: Path get() = directory.resolve("resume")
    val retryFile: Path get() = directory.resolve("battle_retry")
    val undoLoadFile: Path get() = directory.resolve("undo_load")

    /** While this marker exists the game boots fresh instead of resuming. */
    val freshBootFile: Path get() = directory.resolve("fresh_boot")

    fun stateFile(index: Int): Path = directory.resolve("ss$index")
    fun thumbFile(index: Int): Path = directory.resolve("ss$index.png")
    fun turnFile(index: Int): Path = directory.resolve("turn$index")

    /** The copy a slot had before its last save, for [undoSave]. */
    private fun undoSaveFile(index: Int): Path = directory.resolve("ss$index.undo")

    /** Whether slot [index] holds a state (an empty file counts as none). */
    fun exists(index: Int): Boolean = stateFile(index).let { it.isFile && it.length > 0L }

    private fun thumbOf(state: Path): Path = state.parent!!.resolve("${state.name}.png")
    private fun sidecarsOf(state: Path): List<Path> = sidecars.map { state.parent!!.resolve(state.name + it) }

    /**
     * Writes a state to [path] through [write], which is handed a temporary path
     * and moved over [path] only when it reports success, so a failed write leaves
     * the old state. A [thumbnail] and a [snapshot] go beside it.
     */
    fun writeState(path: Path, write: (Path) -> Boolean, thumbnail: ByteArray? = null, snapshot: ByteArray? = null): Boolean {
        directory.mkdirs()
        val tmp = path.parent!!.resolve("${path.name}.tmp")
        tmp.delete()
        if (!write(tmp) || !tmp.isFile || tmp.length <= 0L) {
            tmp.delete()
            return false
        }
        tmp.moveTo(path)
        if (thumbnail != null) thumbOf(path).writeAtomically(thumbnail) else thumbOf(path).delete()
        sidecarsOf(path).firstOrNull()?.let { side ->
            if (snapshot != null) side.writeAtomically(snapshot) else side.delete()
        }
        return true
    }

    /** The snapshot kept beside [state] (its first sidecar), or null when it has none. */
    fun snapshotOf(state: Path): ByteArray? = sidecarsOf(state).firstOrNull()?.takeIf { it.isFile }?.readBytes()

    /** Saves slot [index], keeping what it held before for [undoSave]. */
    fun saveSlot(index: Int, write: (Path) -> Boolean, thumbnail: ByteArray? = null, snapshot: ByteArray? = null): Boolean {
        val slot = stateFile(index)
        val undo = undoSaveFile(index)
        removeState(undo)
        if (slot.isFile) copyState(slot, undo)
        return writeState(slot, write, thumbnail, snapshot)
    }

    /** Puts back what slot [index] held before its last save; false when there is nothing to undo. */
    fun undoSave(index: Int): Boolean {
        val undo = undoSaveFile(index)
        if (!undo.isFile) return false
        removeState(stateFile(index))
        moveState(undo, stateFile(index))
        return true
    }

    /** Empties slot [index], with its screenshot, sidecars and undo copy. */
    fun deleteSlot(index: Int) {
        removeState(stateFile(index))
        removeState(undoSaveFile(index))
    }

    /** Deletes a state with its screenshot and sidecars. */
    fun removeState(path: Path) {
        path.delete()
        thumbOf(path).delete()
        sidecarsOf(path).forEach { it.delete() }
    }

    /** Moves a state with its screenshot and sidecars to [to], replacing what was there. */
    fun moveState(from: Path, to: Path) {
        removeState(to)
        from.moveTo(to)
        thumbOf(from).takeIf { it.isFile }?.moveTo(thumbOf(to))
        sidecarsOf(from).zip(sidecarsOf(to)).forEach { (a, b) -> if (a.isFile) a.moveTo(b) }
    }

    /** Copies a state with its screenshot and sidecars to [to], replacing what was there. */
    fun copyState(from: Path, to: Path) {
        removeState(to)
        from.copyTo(to)
        thumbOf(from).takeIf { it.isFile }?.copyTo(thumbOf(to))
        sidecarsOf(from).zip(sidecarsOf(to)).forEach { (a, b) -> if (a.isFile) a.copyTo(b) }
    }

    /** The state to resume from: the resume file when it holds a state. */
    fun latestResumeSource(): Path? = resumeFile.takeIf { it.isFile && it.length > 0L }
}
