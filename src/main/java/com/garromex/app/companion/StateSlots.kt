package com.garromex.app.companion

/**
 * The game's save-state slots 0..9 as the states page sees them: what each slot holds, which one is
 * selected, and the requests to save, load, delete and undo. The requests run on the core and
 * report back through the implementation's own callbacks.
 */
interface StateSlots {
    /** The selected slot. */
    val currentIndex: Int

    /** Every slot, in index order. */
    fun list(): List<Slot>

    fun requestSave(index: Int)
    fun requestLoad(index: Int)
    fun requestDelete(index: Int)

    /** Undoes the last save into the selected slot. */
    fun requestUndoSave()

    /** Goes back to the state from before the last load. */
    fun requestUndoLoad()

    /**
     * One slot: whether it holds a state, when that was saved, and its thumbnail file with the
     * file's own time (so a cached picture is dropped when either changes).
     */
    data class Slot(
        val index: Int,
        val present: Boolean,
        val savedAtMillis: Long,
        val thumbPath: String?,
        val thumbModifiedMillis: Long,
    )
}
