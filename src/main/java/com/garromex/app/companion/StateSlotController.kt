/*
 * Manages ten save-state slots (0 to 9) plus retry, per-turn and undo-load files. Each save, load,
 * delete and undo runs its file work through the onCore callback. The selected slot index is
 * Compose state, so UI that reads currentIndex recomposes when select changes it. Loads go through
 * loadWithUndo, which first copies the current state into undoLoadFile so that requestUndoLoad can
 * return to it. After close, the entry points shown return early and no further loaded, failed,
 * completed or done callbacks fire.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Hotkeys
import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.data.lastModified
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.i18n.tr
import kotlinx.atomicfu.atomic
import okio.Path

class StateSlotController(
    val files: StateFiles,
    private val onCore: (() -> Boolean) -> Boolean,
    private val write: (Path) -> Boolean,
    private val read: (Path) -> Boolean,
    private val beforeLoad: () -> Unit,
    private val thumbnail: () -> ByteArray? = { null },
    private val snapshot: () -> ByteArray? = { null },
    private val loaded: (Path) -> Unit = {},
    private val failed: (String) -> Unit = {},
    initialIndex: Int = 0,
    private val selected: (Int) -> Unit = {},
    private val completed: (Hotkeys.Action, Int, Boolean) -> Unit = { _, _, _ -> },
    private val allowed: (Hotkeys.Action?) -> Boolean = { true },
    private val matchesSave: (Path) -> Boolean = { true },
) : StateSlots {
    // Atomic, so close can be called from another thread; work checks it both before and inside
    // the onCore block.
    private val closed = atomic(false)
    // Out-of-range starting values are clamped, so 12 becomes 9 and -1 becomes 0.
    private var currentIndexState by mutableStateOf(initialIndex.coerceIn(0, 9))
    override val currentIndex: Int get() = currentIndexState

    fun close() { closed.value = true }
    private fun setCurrentIndex(index: Int) { currentIndexState = index }

    override fun list(): List<StateSlots.Slot> =
        if (closed.value) {
            emptyList()
        } else {
            (0..9).map { i ->
                StateSlots.Slot(
                    i,
                    files.exists(i),
                    files.stateFile(i).lastModified,
                    files.thumbFile(i).takeIf(Path::isFile)?.toString(),
                    files.thumbFile(i).lastModified,
                )
            }
        }

    override fun requestSave(index: Int) {
        if (!select(index)) return
        // thumbnail() and snapshot() are called inside the action, so they run within onCore
        // rather than on the caller.
        perform(tr("Slot {0}: save failed", index), Hotkeys.Action.SAVE_STATE) { files.saveSlot(index, write, thumbnail(), snapshot()) }
    }
    override fun requestLoad(index: Int) {
        if (!select(index)) return
        // The same message covers a missing or empty file, a failed backup write and a failed
        // read.
        perform(tr("Slot {0}: nothing to load", index), Hotkeys.Action.LOAD_STATE) { loadWithUndo(files.stateFile(index)) }
    }

    fun captureRetry(): Boolean =
        try {
            !closed.value && onCore { !closed.value && files.writeState(files.retryFile, write, snapshot = snapshot()) }
        } catch (error: Throwable) {
            false
        }

    // With direct set, the state is written on the calling thread instead of through onCore.
    fun captureTurn(index: Int, direct: Boolean = false): Boolean =
        try {
            val save: () -> Boolean = { !closed.value && files.writeState(files.turnFile(index), write) }
            // An exception from either path becomes false rather than reaching the caller.
            if (direct) save() else onCore(save)
        } catch (error: Throwable) {
            false
        }
    fun loadRetry() {
        // Passing -1 makes completed report no slot instead of currentIndex.
        perform(tr("Can't go back to that battle"), Hotkeys.Action.LOAD_STATE, -1) {
            loadWithUndo(files.retryFile)
        }
    }
    fun loadTurn(index: Int, done: (Boolean) -> Unit) {
        // Unlike perform, a refusal still calls done(false), and completed is never called here.
        if (closed.value || !allowed(Hotkeys.Action.LOAD_STATE)) { done(false); return }
        val source = files.turnFile(index)
        val ok =
            try {
                // matchesSave is checked first, so a rejected turn file leaves undoLoadFile
                // untouched.
                onCore { !closed.value && matchesSave(source) && loadWithUndo(source) }
            } catch (error: Throwable) {
                false
            }
        if (closed.value) return
        if (!ok) failed(tr("Can't undo that turn"))
        done(ok)
    }

    // Keeps the current state in the undo-load file before loading, so the load can be reverted.
    private fun loadWithUndo(source: Path): Boolean {
        // A missing or zero-length source is rejected before beforeLoad runs or the undo file is
        // overwritten.
        if (!source.isFile || source.length <= 0L) return false
        beforeLoad()
        // If the backup cannot be written, the load is not attempted.
        if (!files.writeState(files.undoLoadFile, write, snapshot = snapshot())) return false
        return load(source)
    }

    override fun requestDelete(index: Int) {
        // Delete passes a null kind, so allowed(null) decides whether it runs and completed is
        // never reported.
        if (index !in 0..9) return
        perform(tr("Couldn't delete slot {0}", index), null) {
            files.deleteSlot(index)
            true
        }
    }

    override fun requestUndoSave() = perform(tr("Nothing to undo"), Hotkeys.Action.UNDO_SAVE) { files.undoSave(currentIndex) }

    override fun requestUndoLoad() = perform(tr("Nothing to undo"), Hotkeys.Action.UNDO_LOAD) {
        // No new backup is written here, so repeating undo reloads the same saved state.
        if (!files.undoLoadFile.isFile) false else { beforeLoad(); load(files.undoLoadFile) }
    }

    private fun load(path: Path): Boolean {
        if (!read(path)) return false
        // After close, loaded is skipped, but a successful read still returns true.
        if (!closed.value) loaded(path)
        return true
    }

    fun select(index: Int): Boolean {
        if (closed.value || index !in 0..9) return false
        setCurrentIndex(index)
        selected(index)
        return true
    }

    private fun perform(message: String, kind: Hotkeys.Action?, index: Int = currentIndex, action: () -> Boolean) {
        if (closed.value || !allowed(kind)) return
        val ok =
            try {
                onCore { !closed.value && action() }
            } catch (error: Throwable) {
                false
            }
        if (closed.value) return
        if (!ok) failed(message)
        // completed fires for both outcomes, after failed has reported any error.
        if (kind != null) completed(kind, index, ok)
    }

}
