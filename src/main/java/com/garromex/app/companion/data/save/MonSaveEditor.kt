package com.garromex.app.companion.data.save

/**
 * The monsters-and-boxes model of an open save, writable.
 */
interface MonSaveEditor {
    val data: MonSave
    /**
     * While true, every reachable missing-dex fill resolves to SaveChangesFirst, so the save must
     * be written before any trade or transfer.
     */
    val changed: Boolean

    /** Whether the bag screen may edit items. */
    val canEditItems: Boolean

    /**
     * Pair with restore to roll back edits made after the snapshot was taken.
     */
    fun snapshot(): EditorSnapshot
    fun restore(snapshot: EditorSnapshot)

    /** A new editor over the save's last committed bytes: every edit made here is dropped. */
    fun fresh(): MonSaveEditor

    /** The edited save's bytes. */
    fun build(): ByteArray

    /**
     * Check this before renaming. Use canWrite to test each specific string.
     */
    val canWriteNames: Boolean
    fun canWrite(text: String): Boolean
    fun nicknameMax(at: MonRef): Int
    fun levelAsRead(at: MonRef): Int
    fun learnable(at: MonRef): Set<Int>
    fun holdable(): List<Int>
    fun isOwn(mon: SaveMon): Boolean


    // --- boxes -------------------------------------------------------------------------------

    val boxNameMax: Int
    fun renameBox(box: Int, name: String)

    /** Reorder a box by [by], with [name] giving the alphabetical key. */
    fun sortBox(box: Int, by: BoxSort, name: (SaveMon) -> String)

    fun setFriendship(at: MonRef, value: Int)

    // --- monsters ----------------------------------------------------------------------------

    fun monAt(at: MonRef): SaveMon?
    fun setNickname(at: MonRef, name: String)
    fun setLevel(at: MonRef, level: Int)
    fun setMoves(at: MonRef, moves: List<Int>)
    fun setHeldItem(at: MonRef, item: Int)
    fun setEvs(at: MonRef, evs: IntArray)
    fun setIvs(at: MonRef, ivs: IntArray)

    fun reroll(at: MonRef, nature: Int? = null, shiny: Boolean? = null, gender: Gen3Gender? = null, abilityNum: Int? = null)

    /** Move a monster from [from] to [to]. */
    fun move(from: MonRef, to: MonRef)

    /** Empty a box slot. */
    fun release(at: BoxSlot)
}
