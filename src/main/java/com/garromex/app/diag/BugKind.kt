package com.garromex.app.diag

import com.garromex.app.companion.i18n.tk

/**
 * What the player is reporting.
 */
enum class BugKind(val id: String, val label: String) {
    /**
     * Reports and history rows store the id, not the label; of reads unknown ids as OTHER, so keep
     * ids unchanged.
     */
    PICTURE(id = "picture", label = tk("PICTURE")),
    SOUND(id = "sound", label = tk("SOUND")),
    CONTROLS(id = "controls", label = tk("CONTROLS")),
    CRASH(id = "crash", label = tk("CRASH OR FREEZE")),
    SAVE(id = "save", label = tk("SAVES")),
    OTHER(id = "other", label = tk("SOMETHING ELSE"));

    companion object {
        /** The kind with this [id], or [OTHER] when none matches. */
        fun of(id: String?): BugKind = entries.firstOrNull { it.id == id } ?: OTHER
    }
}
