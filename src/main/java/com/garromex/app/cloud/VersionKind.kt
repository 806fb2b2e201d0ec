package com.garromex.app.cloud

/** Why a version exists. Unknown ids map to [SAVE]. */
enum class VersionKind(val id: String) {
    SAVE("save"),
    RESTORED("restored"),
    UPLOADED("uploaded"),
    EDITED("edited"),
    CONFLICT("conflict");

    companion object {
        /**
         * A null or unrecognised id gives SAVE, so this never returns null.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: SAVE
    }
}
