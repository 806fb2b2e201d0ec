package com.garromex.app.companion.ui

import com.garromex.app.companion.coop.CoopSaveId
import com.garromex.app.companion.data.Gen3Text

import okio.Path

/**
 * One save the picker lists: its path, its game's label, its id, and whom it is already paired
 * with, if anyone. A save is only [usable] when its id could be read and it is not yet paired.
 */
class CoopSaveChoice(
    val save: Path,
    val gameLabel: String,
    /** Null when the id could not be read; such a save is not usable. */
    val id: CoopSaveId?,
    val pairedWith: String?,
    /** SHA-1 of the ROM that save belongs to. */
    val romSha1: String = "f3ae088181bf583e55daf962a92bb46f4f1d07b7",
) {
    /**
     * A save needs a readable id and no partner yet, so a paired save stays listed but cannot be
     * picked.
     */
    val usable: Boolean get() = id != null && pairedWith == null
    /**
     * Null whenever the id is null, just like an unusable save.
     */
    val trainer: String? get() = id?.let { Gen3Text.decode(it.name, 0, 7) }
}
