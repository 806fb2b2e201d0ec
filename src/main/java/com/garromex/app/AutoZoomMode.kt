package com.garromex.app

/**
 * How the zoom button behaves.
 *
 * [id] is the stored value; an unknown id falls back to [PULL_IN].
 */
enum class AutoZoomMode(val id: Int) {
    /**
     * Ids are stored, so renumbering changes what saved settings decode to.
     */
    PULL_IN(0),
    KEEP(1),
    NO_EXPAND(2);

    companion object {
        fun of(id: Int): AutoZoomMode =
            entries.firstOrNull { it.id == id } ?: PULL_IN
    }
}
